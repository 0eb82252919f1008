package com.syritia.core.util;

import cn.hutool.core.bean.BeanUtil;

import java.util.Collection;
import java.util.List;

/**
 * 对象属性复制: properties of the same name are copied into a new object of the target class.
 * The Orika mapper does not run on Java 17 without opening java.lang, so this is a plain bean copy
 * (it reads the entities' chained setters too).
 */
public class OrikaUtil {

    public static <T> T map(Object source, Class<T> clazz) {
        if (source == null) {
            return null;
        }
        return BeanUtil.copyProperties(source, clazz);
    }

    public static <T> List<T> mapAsList(Collection<?> source, Class<T> clazz) {
        return BeanUtil.copyToList(source, clazz);
    }
}

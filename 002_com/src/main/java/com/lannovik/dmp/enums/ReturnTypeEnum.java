package com.lannovik.dmp.enums;

import com.lannovik.dmp.NotProguard;

/**
 * 接口返回数据的类型
 */
@NotProguard
public enum ReturnTypeEnum {
    /**
     * 原始结果
     */
    RAW,
    /**
     * 列表
     */
    LIST,
    /**
     * 单行(map)
     */
    MAP,
    /**
     * 单值
     */
    SIMPLE,
    /**
     * 数据集(列信息和数据)
     */
    DATASET,
    /**
     * 无返回值
     */
    VOID
}

package com.lannovik.dmp.vo;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lannovik.dmp.NotProguard;

/**
 * 分页数据对象, built from a query page; the same fields as PageResult
 */
@NotProguard
public class PageVo<T> extends PageResult<T> {

    public PageVo(IPage<T> page) {
        super(page.getTotal(), page.getPages(), page.getSize(), page.getCurrent(), page.getRecords());
    }
}

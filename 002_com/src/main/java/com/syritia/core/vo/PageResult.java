/*
 * Generic paging response that copies the counters and rows of a MyBatis-Plus IPage into a plain
 * serializable object. The two static convert methods build it, either keeping the page's own
 * records or attaching a separately prepared list.
 */
package com.syritia.core.vo;

import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * @description: 分页结果对象
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "通用返回对象")
public class PageResult<T> implements Serializable {

    /**
     * 总行数
     */
    @Schema(description = "总行数")
    private long total;

    /**
     * 总页数
     */
    @Schema(description = "总页数")
    private long pages;

    /**
     * 每页行数
     */
    @Schema(description = "每页行数")
    private int pageSize;

    /**
     * 当前页
     */
    @Schema(description = "当前页")
    private int currentPage;

    /**
     * 数据集合
     */
    @Schema(description = "数据")
    private List<T> data;

    /**
    * @Description 将 IPage类型转换成 PageResult类型
    */
    public static <T> PageResult<T> convert(IPage<T> page) {
        // IPage gives size and current as long, and they are narrowed to int, so they must lie in
        // int range. For example, size 10, current 2 and total 45 give pageSize 10, currentPage 2
        // and total 45.
        return PageResult.<T>builder()
                .total(page.getTotal())
                .pageSize(new Long(page.getSize()).intValue())
                .pages(page.getPages())
                .currentPage(new Long(page.getCurrent()).intValue())
                .data(page.getRecords())
                .build();
    }

    /**
     * @Description 将查询出来的分页数据转换成指定的另类型数据
     * @param page  查询出来的原分页数据
     * @param data 指定数据
     */
    public static <T> PageResult<T> convert(IPage<?> page, List<T> data) {
        // Only the counters come from the page. The caller's list becomes data and is not checked
        // against the page size, so mapped rows should keep the page's order and count.
        return PageResult.<T>builder()
                .total(page.getTotal())
                .pageSize(new Long(page.getSize()).intValue())
                .pages(page.getPages())
                .currentPage(new Long(page.getCurrent()).intValue())
                .data(data)
                .build();
    }
}

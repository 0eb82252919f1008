/*
 * Wraps one page of query results together with its paging counts for API responses. Each convert
 * method copies the total, page size, page count and current page number from a MyBatis-Plus
 * IPage. Lombok also supplies a builder and both constructors.
 */
package com.lannovik.dmp.vo;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 分页数据对象
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "分页数据对象")
@NotProguard
public class PageResult<T> implements Serializable {

    @Schema(description = "总行数")
    private long total;
    @Schema(description = "总页数")
    private long pages;
    @Schema(description = "每页行数")
    private long pageSize;
    @Schema(description = "当前页")
    private long current;
    @Schema(description = "数据")
    private List<T> data;

    /**
     * Uses the page's own records as data, so the element type is the page's type.
     */
    public static <T> PageResult<T> convert(IPage<T> page) {
        return PageResult.<T>builder()
                .total(page.getTotal())
                .pageSize(page.getSize())
                .pages(page.getPages())
                .current(page.getCurrent())
                .data(page.getRecords())
                .build();
    }

    /**
     * Takes the counts from the page but the data from the caller, so records can be mapped to
     * another type first, for example an IPage of entities with a list of view objects.
     */
    public static <T> PageResult<T> convert(IPage<?> page, List<T> data) {
        return PageResult.<T>builder()
                .total(page.getTotal())
                .pageSize(page.getSize())
                .pages(page.getPages())
                .current(page.getCurrent())
                .data(data)
                .build();
    }

}

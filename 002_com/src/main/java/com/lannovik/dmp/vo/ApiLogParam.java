/*
 * Query form for ApiLogEntity rows. Most fields mirror log columns, paired bounds give ranges on
 * runtime and visit time, and pageNo and pageSize choose the page.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 接口日志查询条件
 */
@Data
@Schema(description = "接口日志查询条件")
@NotProguard
public class ApiLogParam {
    @Schema(description = "日志id")
    private String id;
    @Schema(description = "客户端名称(模糊)")
    private String clientName;
    @Schema(description = "appKey")
    private String appKey;
    @Schema(description = "客户端ip")
    private String clientIp;
    /**
     * runtimeGE and runtimeLE bound, from both sides, the same millisecond value as
     * ApiLogEntity.runtime.
     */
    @Schema(description = "执行时间>=(毫秒)")
    private Long runtimeGE;
    @Schema(description = "执行时间<=(毫秒)")
    private Long runtimeLE;
    /**
     * The visit time bounds are kept as text in the stated pattern rather than as Date.
     */
    @Schema(description = "访问时间起 yyyy-MM-dd HH:mm:ss")
    private String visitTimeStar;
    @Schema(description = "访问时间止 yyyy-MM-dd HH:mm:ss")
    private String visitTimeEnd;
    @Schema(description = "状态 1:成功 0:失败")
    private Integer status;
    /**
     * Paging defaults to the first page of 10 rows when the request leaves these out.
     */
    @Schema(description = "页码")
    private Integer pageNo = 1;
    @Schema(description = "每页行数")
    private Integer pageSize = 10;
}

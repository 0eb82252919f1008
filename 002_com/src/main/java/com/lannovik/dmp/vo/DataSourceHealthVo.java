/*
 * Carries a health snapshot of one named data source and its connection pool. All fields are boxed
 * types, so any of them may be null.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 数据源健康信息
 *
 */
@Data
@Schema(description = "数据源健康信息")
@NotProguard
public class DataSourceHealthVo {

    @Schema(description = "数据源名称")
    private String dataSourceName;

    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    @Schema(description = "是否已经加载")
    private Boolean loaded;

    /**
     * Described as active plus idle connections, but nothing in this class enforces that sum.
     */
    @Schema(description = "总连接数.连接池当前管理的所有连接的总数，包括活动连接和空闲连接")
    private Integer totalConnections;

    @Schema(description = "活动连接数.当前正在使用中的连接数，也就是被分配给应用程序使用的连接数")
    private Integer activeConnections;

    @Schema(description = "空闲连接数.当前处于空闲状态的连接数，即未被分配给应用程序使用的连接数")
    private Integer idleConnections;

    @Schema(description = "等待连接的线程数.当前正在等待获取连接的线程数，如果这个值很大，可能意味着连接池的连接数设置过小或者存在连接占用过久而导致其他线程等待的情况。")
    private Integer waitingConnections;

}

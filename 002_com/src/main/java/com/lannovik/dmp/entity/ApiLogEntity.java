/*
 * Row type of the dmp_api_log table, one record per call of a published API. MyBatis-Plus maps
 * each field to the column named in its @TableField, and Lombok's chained setters let a record be
 * filled in one expression. Names of the API and client are stored beside their ids.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;

/**
 * 接口访问日志, one row per call of a published API
 */
@Data
@Accessors(chain = true)
@TableName("dmp_api_log")
@Schema(description = "接口访问日志")
@NotProguard
public class ApiLogEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key column; selectById, updateById and deleteById match on it.
     */
    @Schema(description = "id")
    @TableId("id")
    private String id;
    @Schema(description = "接口id")
    @TableField("api_id")
    private String apiId;
    @Schema(description = "接口名")
    @TableField("api_name")
    private String apiName;
    @Schema(description = "接口路径")
    @TableField("api_path")
    private String apiPath;
    @Schema(description = "客户端id")
    @TableField("client_id")
    private String clientId;
    @Schema(description = "客户端名称")
    @TableField("client_name")
    private String clientName;
    @Schema(description = "appKey")
    @TableField("app_key")
    private String appKey;
    @Schema(description = "客户端ip")
    @TableField("client_ip")
    private String clientIp;
    /**
     * Moment the call was received; together with runtime it places the call in time.
     */
    @Schema(description = "访问时间")
    @TableField("visit_time")
    private Date visitTime;
    /**
     * Elapsed time of the call in milliseconds, held as a Long so it can be null.
     */
    @Schema(description = "执行时间(毫秒)")
    @TableField("runtime")
    private Long runtime;
    @Schema(description = "参数(json)")
    @TableField("param")
    private String param;
    /**
     * 1 for success and 0 for failure; ApiLogParam.status filters with the same values.
     */
    @Schema(description = "状态 1:成功 0:失败")
    @TableField("status")
    private Integer status;
    /**
     * Error text of a failed call.
     */
    @Schema(description = "错误信息")
    @TableField("error_msg")
    private String errorMsg;
}

/*
 * Carries one row of dmp_api_access_stats: an API id, the API name and how many times that API was
 * accessed. Setters return this, so a row can be built in one chained expression such as new
 * ApiAccessStatsEntity().setApiId(id).setApiName(name).setAccessCount(3).
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@TableName("dmp_api_access_stats")
@Schema(description = "接口访问统计(系统启动后)")
@NotProguard
public class ApiAccessStatsEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 接口id
     */
    @Schema(description = "接口id")
    @TableField("api_id")
    private String apiId;
    /**
     * 接口名
     */
    @Schema(description = "接口名")
    @TableField("api_name")
    private String apiName;
    /**
     * 访问次数
     */
    @Schema(description = "访问次数")
    @TableField("access_count")
    private Integer accessCount;

    public String getApiId() {
        return apiId;
    }

    public String getApiName() {
        return apiName;
    }

    /**
     * Integer may be null when no count was stored; callers adding to it must handle that before
     * unboxing.
     */
    public Integer getAccessCount() {
        return accessCount;
    }

    public ApiAccessStatsEntity setApiId(final String apiId) {
        this.apiId = apiId;
        return this;
    }

    public ApiAccessStatsEntity setApiName(final String apiName) {
        this.apiName = apiName;
        return this;
    }

    public ApiAccessStatsEntity setAccessCount(final Integer accessCount) {
        this.accessCount = accessCount;
        return this;
    }
}

/*
 * Does for clients what ApiAccessStatsEntity does for APIs: one row of dmp_client_access_stats
 * gives a client id, the client's name and an access count. The setters return this, so a row can
 * be assembled in one expression like new
 * ClientAccessStatsEntity().setClientId(id).setClientName(name).setAccessCount(12).
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@TableName("dmp_client_access_stats")
@Schema(description = "客户端访问统计(系统启动后)")
@NotProguard
public class ClientAccessStatsEntity implements Serializable {

    /**
     * Fixed serialization id, as in the other entities, so saved instances stay readable when
     * fields change.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 客户端id
     */
    @Schema(description = "客户端id")
    @TableField("client_id")
    private String clientId;
    /**
     * 客户端名称
     */
    @Schema(description = "客户端名称")
    @TableField("client_name")
    private String clientName;
    /**
     * 访问次数
     */
    @Schema(description = "访问次数")
    @TableField("access_count")
    private Integer accessCount;


    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Integer, so it is null when no count was recorded; unboxing it for arithmetic would throw
     * NullPointerException.
     */
    public Integer getAccessCount() {
        return accessCount;
    }

    public ClientAccessStatsEntity setClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public ClientAccessStatsEntity setClientName(final String clientName) {
        this.clientName = clientName;
        return this;
    }

    public ClientAccessStatsEntity setAccessCount(final Integer accessCount) {
        this.accessCount = accessCount;
        return this;
    }
}

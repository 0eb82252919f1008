/*
 * Maps a row of dmp_api_authorization that pairs one API id with one client id and records when
 * the pairing was created and the date after which it lapses. Fields are plain and unchecked:
 * nothing here compares expiryDate with the current time, so the code that reads the row must
 * enforce the expiry.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

@TableName("dmp_api_authorization")
@Schema(description = "API授权信息")
@NotProguard
public class ApiAuthorizationEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 接口id
     */
    @Schema(description = "接口id")
    @TableField("api_id")
    private String apiId;

    /**
     * 客户端id
     */
    @Schema(description = "客户端id")
    @TableField("client_id")
    private String clientId;


    /**
     * 截至日期.过了这个日期, 接口将不能使用
     */
    @Schema(description = "截至日期.过了这个日期, 接口将不能使用")
    @TableField("expiry_date")
    private Date expiryDate;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    @TableField("create_time")
    private Date createTime;


    public String getApiId() {
        return apiId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the mutable Date held by this entity; a null value means no expiry date was stored.
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setApiId(final String apiId) {
        this.apiId = apiId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setExpiryDate(final Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }
}

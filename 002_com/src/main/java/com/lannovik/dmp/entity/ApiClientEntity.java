/*
 * Maps a row of dmp_api_client describing a calling client: name, description, app key and secret,
 * enabled flag and creation time. It can also carry attributeList, the ApiClientAttributeEntity
 * rows for this client. attributeList is not a table column, so it has to be filled in separately
 * after the row is loaded. Accessors store and return values directly with no validation.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@TableName("dmp_api_client")
@Schema(description = "客户端信息")
@NotProguard
public class ApiClientEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * String primary key; ApiClientAttributeEntity.clientId holds this value to tie attributes to
     * the client.
     */
    @TableId("id")
    private String id;

    /**
     * 名称
     */
    @Schema(description = "名称")
    @TableField("name")
    private String name;

    /**
     * 说明
     */
    @Schema(description = "说明")
    @TableField("description")
    private String description;

    /**
     * 令牌
     */
    @Schema(description = "令牌")
    @TableField("app_secret")
    private String appSecret;

    /**
     * app标识符
     */
    @Schema(description = "app标识符")
    @TableField("app_key")
    private String appKey;

    /**
     * 是否启用
     */
    @Schema(description = "是否启用")
    @TableField("enabled")
    private Boolean enabled;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    @TableField("create_time")
    private Date createTime;


    /**
     * 属性列表
     */
    @Schema(description = "属性列表")
    @TableField(exist = false)
    private List<ApiClientAttributeEntity> attributeList;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Boolean wrapper, so it is null when the column has no value; unboxing it would then throw.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Null until setAttributeList is called, because exist = false on the field keeps MyBatis-Plus
     * from selecting or saving it; null and an empty list can both mean no attributes were
     * attached.
     */
    public List<ApiClientAttributeEntity> getAttributeList() {
        return attributeList;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setAppSecret(final String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAppKey(final String appKey) {
        this.appKey = appKey;
    }

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through this
     * entity.
     */
    public void setAttributeList(final List<ApiClientAttributeEntity> attributeList) {
        this.attributeList = attributeList;
    }
}

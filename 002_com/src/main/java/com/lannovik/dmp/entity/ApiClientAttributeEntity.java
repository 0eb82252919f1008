/*
 * Holds one named attribute of a client from dmp_api_client_attribute, as a clientId, attrName and
 * attrValue triple, so a client can have any number of such rows. ApiClientEntity gathers them in
 * its attributeList. ApiParamEntity's default-value description refers to reading these client
 * attributes through ${} expressions.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@TableName("dmp_api_client_attribute")
@Schema(description = "客户端用户自定义属性信息")
@NotProguard
public class ApiClientAttributeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "id")
    private String id;

    @Schema(description = "客户端id")
    @TableField("client_id")
    private String clientId;
    /**
     * 属性名
     */
    @Schema(description = "属性名")
    @TableField("attr_name")
    private String attrName;

    /**
     * 属性值
     */
    @Schema(description = "属性值")
    @TableField("attr_value")
    private String attrValue;

    public String getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAttrName() {
        return attrName;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setAttrName(final String attrName) {
        this.attrName = attrName;
    }

    public void setAttrValue(final String attrValue) {
        this.attrValue = attrValue;
    }
}

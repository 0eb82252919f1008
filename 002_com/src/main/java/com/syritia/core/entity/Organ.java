/*
 * Maps a row of sys_organ, an organisation unit with its name, code, phone, address, legal person,
 * website and remark. Units form a tree through parentId. organType tells an organisation ("1")
 * from a department ("2"), and deleted is a "1"/"0" flag. Setters return this for chaining.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@Schema(description = "Organ对象")
@TableName("sys_organ")
public class Organ implements Serializable {
    private static final long serialVersionUID = 1L;

    public Organ() {
    }

    /**
     * Primary key; the organId fields of roles, part-time posts and log rows hold an organ id as a
     * String.
     */
    @TableId("id")
    private String id;

    @Schema(description = "机构名称")
    @TableField("organ_name")
    private String organName;

    /**
     * organCode is a separate field from id, and nothing here makes it unique.
     */
    @Schema(description = "机构编码")
    @TableField("organ_code")
    private String organCode;

    @Schema(description = "机构电话")
    @TableField("tel")
    private String tel;

    @Schema(description = "机构地址")
    @TableField("address")
    private String address;

    @Schema(description = "描述")
    @TableField("remark")
    private String remark;

    @Schema(description = "法人")
    @TableField("legal_person")
    private String legalPerson;

    @Schema(description = "网址")
    @TableField("website")
    private String website;

    /**
     * Defaults to "0", so an Organ created without setParentId holds "0" instead of null. Calling
     * setParentId(null) still sets null.
     */
    @Schema(description = "上级机构ID")
    @TableField("parent_id")
    private String parentId = "0";

    /**
     * Stored as the strings "1" or "0", so compare with "1".equals(getDeleted()), which also gives
     * false for null.
     */
    @Schema(description = "删除标志 1是 0否")
    @TableField("deleted")
    private String deleted;

    /**
     * Also a String, so "1" and "2" must be compared as text. Organisations and departments share
     * this one class and table.
     */
    @Schema(description = "类型 1机构 2部门")
    @TableField("organ_type")
    private String organType;

    public String getId() {
        return id;
    }

    public String getOrganName() {
        return organName;
    }

    public String getOrganCode() {
        return organCode;
    }

    public String getTel() {
        return tel;
    }

    public String getAddress() {
        return address;
    }

    public String getRemark() {
        return remark;
    }

    public String getLegalPerson() {
        return legalPerson;
    }

    public String getWebsite() {
        return website;
    }

    public String getParentId() {
        return parentId;
    }

    public String getDeleted() {
        return deleted;
    }

    public String getOrganType() {
        return organType;
    }

    public Organ setId(final String id) {
        this.id = id;
        return this;
    }

    public Organ setOrganName(final String organName) {
        this.organName = organName;
        return this;
    }

    public Organ setOrganCode(final String organCode) {
        this.organCode = organCode;
        return this;
    }

    public Organ setTel(final String tel) {
        this.tel = tel;
        return this;
    }

    public Organ setAddress(final String address) {
        this.address = address;
        return this;
    }

    public Organ setRemark(final String remark) {
        this.remark = remark;
        return this;
    }

    public Organ setLegalPerson(final String legalPerson) {
        this.legalPerson = legalPerson;
        return this;
    }

    public Organ setWebsite(final String website) {
        this.website = website;
        return this;
    }

    public Organ setParentId(final String parentId) {
        this.parentId = parentId;
        return this;
    }

    public Organ setDeleted(final String deleted) {
        this.deleted = deleted;
        return this;
    }

    public Organ setOrganType(final String organType) {
        this.organType = organType;
        return this;
    }
}

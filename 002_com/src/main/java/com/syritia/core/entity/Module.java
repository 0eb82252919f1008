/*
 * Maps a row of sys_module, one entry in a menu of function modules, with its name, URL, icon,
 * sort number and remark. Modules form a tree through parentId. Several columns hold state as
 * string codes: the type of client, whether the module opens by default, whether it is public or
 * disabled, and how it is displayed. Setters return this for chaining.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.math.BigDecimal;

@Schema(description = "功能模块表")
@TableName("sys_module")
public class Module implements Serializable {
    private static final long serialVersionUID = 1L;

    public Module() {
    }

    @Schema(description = "模块ID")
    @TableId("id")
    private String id;

    @Schema(description = "模块名称")
    @TableField("module_name")
    private String moduleName;

    @Schema(description = "URL地址")
    @TableField("url")
    private String url;

    @Schema(description = "图标")
    @TableField("icon")
    private String icon;

    /**
     * The sort number is a BigDecimal, so a fractional value such as 1.5 can place a module
     * between 1 and 2.
     */
    @Schema(description = "排序号")
    @TableField("order_no")
    private BigDecimal orderNo;

    @Schema(description = "备注")
    @TableField("remark")
    private String remark;

    /**
     * The type is a String code, not a number, so compare it with "0", "1" or "2" (all, computer,
     * phone).
     */
    @Schema(description = "类型：0，全部；1，电脑；2，手机")
    @TableField("module_type")
    private String moduleType;

    /**
     * Defaults to "0", so a new Module holds "0" rather than null until setParentId is called.
     * Calling setParentId(null) still clears it.
     */
    @Schema(description = "上级模块ID")
    @TableField("parent_id")
    private String parentId = "0";

    /**
     * The three yes/no columns use the strings "1" and "0", so a check must compare strings, e.g.
     * "1".equals(getDisabled()), which also stays false when the value is null.
     */
    @Schema(description = "是否默认展开 1是 0 否")
    @TableField("default_opened")
    private String defaultOpened;

    @Schema(description = "是否为公共模块 1是 0 否")
    @TableField("is_public")
    private String isPublic;

    @Schema(description = "是否停用 1是 0 否")
    @TableField("disabled")
    private String disabled;

    /**
     * The display type is a String code: "0" route, "1" frame, "2" new page, per the schema
     * description.
     */
    @Schema(description = "显示类型：0,路由; 1，框架；2，新页面")
    @TableField("display_type")
    private String displayType;

    public String getId() {
        return id;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public BigDecimal getOrderNo() {
        return orderNo;
    }

    public String getRemark() {
        return remark;
    }

    public String getModuleType() {
        return moduleType;
    }

    public String getParentId() {
        return parentId;
    }

    public String getDefaultOpened() {
        return defaultOpened;
    }

    public String getIsPublic() {
        return isPublic;
    }

    public String getDisabled() {
        return disabled;
    }

    public String getDisplayType() {
        return displayType;
    }

    public Module setId(final String id) {
        this.id = id;
        return this;
    }

    public Module setModuleName(final String moduleName) {
        this.moduleName = moduleName;
        return this;
    }

    public Module setUrl(final String url) {
        this.url = url;
        return this;
    }

    public Module setIcon(final String icon) {
        this.icon = icon;
        return this;
    }

    public Module setOrderNo(final BigDecimal orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    public Module setRemark(final String remark) {
        this.remark = remark;
        return this;
    }

    public Module setModuleType(final String moduleType) {
        this.moduleType = moduleType;
        return this;
    }

    public Module setParentId(final String parentId) {
        this.parentId = parentId;
        return this;
    }

    public Module setDefaultOpened(final String defaultOpened) {
        this.defaultOpened = defaultOpened;
        return this;
    }

    public Module setIsPublic(final String isPublic) {
        this.isPublic = isPublic;
        return this;
    }

    public Module setDisabled(final String disabled) {
        this.disabled = disabled;
        return this;
    }

    public Module setDisplayType(final String displayType) {
        this.displayType = displayType;
        return this;
    }
}

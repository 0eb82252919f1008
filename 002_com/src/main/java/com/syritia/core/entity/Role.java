/*
 * Maps a row of sys_role: a named role with a remark, a type and the organisation it belongs to.
 * Setters return this for chaining.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@Schema
@TableName("sys_role")
public class Role implements Serializable {
    private static final long serialVersionUID = 1L;

    public Role() {
    }

    /**
     * Primary key; FileAuth and RoleModule rows refer to a role through a roleId string.
     */
    @TableId("id")
    private String id;

    @Schema(description = "名称")
    @TableField("role_name")
    private String roleName;

    @Schema(description = "备注")
    @TableField("remark")
    private String remark;

    /**
     * The type code is a String, "1" for an ordinary role and "2" for an administrator role, so
     * compare it as text, e.g. "2".equals(getRoleType()).
     */
    @Schema(description = "类型 1普通角色  2 管理员角色")
    @TableField("role_type")
    private String roleType;

    /**
     * The id of the owning organisation, held as a plain String with no check against sys_organ
     * here.
     */
    @Schema(description = "所属机构")
    @TableField("organ_id")
    private String organId;

    public String getId() {
        return id;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRemark() {
        return remark;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getOrganId() {
        return organId;
    }

    public Role setId(final String id) {
        this.id = id;
        return this;
    }

    public Role setRoleName(final String roleName) {
        this.roleName = roleName;
        return this;
    }

    public Role setRemark(final String remark) {
        this.remark = remark;
        return this;
    }

    public Role setRoleType(final String roleType) {
        this.roleType = roleType;
        return this;
    }

    public Role setOrganId(final String organId) {
        this.organId = organId;
        return this;
    }
}

/*
 * Link record for the sys_user_role table that pairs one user id with one role id, mapped to the
 * user_id and role_id columns. No field carries @TableId, and the setters return this so calls can
 * be chained.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@TableName("sys_user_role")
@Schema(description = "")
public class UserRole implements Serializable{
    private static final long serialVersionUID=1L;


    @Schema(description = "用ID")
    @TableField("user_id")
    private String userId;
    @Schema(description = "角色ID")
    @TableField("role_id")
    private String roleId;

    public String getUserId() {
        return this.userId;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public UserRole setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    public UserRole setRoleId(final String roleId) {
        this.roleId = roleId;
        return this;
    }
}

/*
 * Maps a row of sys_role_module, which links a role to a module it may use. Lombok generates the
 * builder, getters, chained setters that return this, and equals and hashCode over both ids, so
 * two links with the same role and module compare equal.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Schema
@TableName("sys_role_module")
@Builder
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
@Accessors(chain = true)
public class RoleModule implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "角色ID")
    @TableField("role_id")
    private String roleId;

    @Schema(description = "模块ID")
    @TableField("module_id")
    private String moduleId;
}

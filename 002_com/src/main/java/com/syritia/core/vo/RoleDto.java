/*
 * Describes a role: its name, remark and organization, and a type string that is "1" for an
 * ordinary role and "2" for an administrator role.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;

/**
 * 角色
 */
@Data
@Schema(description = "角色")
public class RoleDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "角色ID")
    private String id;

    @Schema(description = "名称")
    private String roleName;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "类型 1普通角色  2 管理员角色")
    private String roleType;

    @Schema(description = "机构ID")
    private String organId;
}

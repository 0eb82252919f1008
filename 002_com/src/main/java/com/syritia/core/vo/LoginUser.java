/*
 * Describes the logged-in user: the id, login name and full name, the organization, the role ids
 * and the part-time organizations. It is Serializable with a fixed serialVersionUID, so a stored
 * copy stays readable after a recompile that leaves the fields unchanged.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 登录用户: the Shiro principal, kept in the session
 */
@Data
@Schema(description = "登录用户")
public class LoginUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "用户id")
    private String id;

    @Schema(description = "登录名")
    private String username;

    @Schema(description = "姓名")
    private String fullname;

    @Schema(description = "机构")
    private String organId;

    @Schema(description = "角色")
    private List<String> roleIdList;

    @Schema(description = "兼职机构")
    private List<PartTimeDto> partTimeList;
}

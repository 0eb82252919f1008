/*
 * Login profile payload combining a user's identity, organisation, role ids, menu tree and the
 * menus opened by default; unlike the other classes here it is not Serializable.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema
public class UserInfoDto {
    @Schema(description = "用户id")
    private String userId;

    @Schema(description = "登录名")
    private String username;

    @Schema(description = "姓名")
    private String fullname;

    @Schema(description = "机构")
    private String organId;

    /**
     * Roles are held as ids only, not as role objects.
     */
    @Schema(description = "角色")
    private List<String> roleIdList;

    @Schema(description = "菜单")
    private List<MenuTreeDto> menus;

    @Schema(description = "默认展开的菜单")
    private List<String> defaultOpeneds;
}

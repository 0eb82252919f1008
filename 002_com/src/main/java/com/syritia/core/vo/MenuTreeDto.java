/*
 * Builds one node of the menu tree: a module's id, name, route path and icon, its device and
 * display types as code strings, and its child menus. @Builder allows fluent construction, and the
 * no-argument constructor serves frameworks such as Jackson that need one. children stays null
 * unless it is set.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 菜单树节点
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "菜单树")
public class MenuTreeDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "模块ID")
    private String id;

    @Schema(description = "模块名称")
    private String name;

    @Schema(description = "URL地址")
    private String path;

    @Schema(description = "图标")
    private String icon;

    @Schema(description = "类型：0，全部；1，电脑；2，手机")
    private String moduleType;

    @Schema(description = "显示类型：0,路由; 1，框架；2，新页面")
    private String displayType;

    @Schema(description = "下级菜单")
    private List<MenuTreeDto> children;
}

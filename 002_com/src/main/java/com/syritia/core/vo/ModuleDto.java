/*
 * Carries a functional module's data: the URL, icon, sort number, remark and parent module id. It
 * also holds code strings for the device type, display type and the default-expanded, public and
 * disabled flags. The flags are strings holding "1" or "0", not booleans, so callers compare text.
 * The sort number is a BigDecimal, so it can hold fractional values.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 功能模块
 */
@Data
@Schema(description = "功能模块")
public class ModuleDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "模块ID")
    private String id;

    @Schema(description = "模块名称")
    private String moduleName;

    @Schema(description = "URL地址")
    private String url;

    @Schema(description = "图标")
    private String icon;

    @Schema(description = "排序号")
    private BigDecimal orderNo;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "类型：0，全部；1，电脑；2，手机")
    private String moduleType;

    @Schema(description = "上级模块ID")
    private String parentId;

    @Schema(description = "是否默认展开 1是 0 否")
    private String defaultOpened;

    @Schema(description = "是否为公共模块 1是 0 否")
    private String isPublic;

    @Schema(description = "是否停用 1是 0 否")
    private String disabled;

    @Schema(description = "显示类型：0,路由; 1，框架；2，新页面")
    private String displayType;
}

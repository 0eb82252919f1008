/*
 * Records one access to a module: the user's id and name, the module id, the client IP, the access
 * time and the organization. Its shape matches the login log.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 模块访问日志
 */
@Data
@Schema(description = "模块访问日志")
public class ModuleLogDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "用户名")
    private String username;

    @Schema(description = "模块ID")
    private String moduleId;

    @Schema(description = "IP地址")
    private String ip;

    @Schema(description = "访问时间 yyyy-MM-dd HH:mm:ss")
    private Date accessTime;

    @Schema(description = "机构ID")
    private String organId;
}

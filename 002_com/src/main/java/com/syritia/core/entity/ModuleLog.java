/*
 * Maps a row of sys_module_log, recording one visit to a module: the user id and name, the module
 * id, the client IP, the access time and the organisation. It has the same shape as LoginLog, with
 * moduleId added and accessTime in place of the login time. Setters return this for chaining.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

@Schema(description = "ModuleLog对象")
@TableName("sys_module_log")
public class ModuleLog implements Serializable {
    private static final long serialVersionUID = 1L;

    public ModuleLog() {
    }

    /**
     * Primary key of the log row, so one user or module can appear in many rows.
     */
    @TableId("id")
    private String id;

    @Schema(description = "用户ID")
    @TableField("user_id")
    private String userId;

    @Schema(description = "用户名")
    @TableField("username")
    private String username;

    /**
     * Holds a module id as a plain String; nothing in this class checks it against an existing
     * module.
     */
    @Schema(description = "模块ID")
    @TableField("module_id")
    private String moduleId;

    @Schema(description = "IP")
    @TableField("ip")
    private String ip;

    /**
     * Spring binds request parameters in the pattern yyyy-MM-dd HH:mm:ss to this field, so a
     * caller can filter by or submit an access time as text.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Schema(description = "访问时间 yyyy-MM-dd HH:mm:ss")
    @TableField("access_time")
    private Date accessTime;

    @Schema(description = "机构ID")
    @TableField("organ_id")
    private String organId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getIp() {
        return ip;
    }

    public Date getAccessTime() {
        return accessTime;
    }

    public String getOrganId() {
        return organId;
    }

    public ModuleLog setId(final String id) {
        this.id = id;
        return this;
    }

    public ModuleLog setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    public ModuleLog setUsername(final String username) {
        this.username = username;
        return this;
    }

    public ModuleLog setModuleId(final String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public ModuleLog setIp(final String ip) {
        this.ip = ip;
        return this;
    }

    public ModuleLog setAccessTime(final Date accessTime) {
        this.accessTime = accessTime;
        return this;
    }

    public ModuleLog setOrganId(final String organId) {
        this.organId = organId;
        return this;
    }
}

/*
 * Maps a row of sys_login_log, recording one login: who logged in (user id and name), from which
 * IP, at what time and under which organisation. Setters return this for chaining.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

@Schema
@TableName("sys_login_log")
public class LoginLog implements Serializable {
    private static final long serialVersionUID = 1L;

    public LoginLog() {
    }

    /**
     * Primary key of the log row, separate from userId, so one user can have many login records.
     */
    @TableId("id")
    private String id;

    @Schema(description = "用户ID")
    @TableField("user_id")
    private String userId;

    /**
     * The username is stored beside userId, so a log entry can show the name without looking up
     * the user.
     */
    @Schema(description = "用户名")
    @TableField("username")
    private String username;

    @Schema(description = "IP地址")
    @TableField("ip")
    private String ip;

    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Schema(description = "登录时间 yyyy-MM-dd HH:mm:ss")
    @TableField("login_time")
    private Date loginTime;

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

    public String getIp() {
        return ip;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public String getOrganId() {
        return organId;
    }

    public LoginLog setId(final String id) {
        this.id = id;
        return this;
    }

    public LoginLog setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    public LoginLog setUsername(final String username) {
        this.username = username;
        return this;
    }

    public LoginLog setIp(final String ip) {
        this.ip = ip;
        return this;
    }

    public LoginLog setLoginTime(final Date loginTime) {
        this.loginTime = loginTime;
        return this;
    }

    public LoginLog setOrganId(final String organId) {
        this.organId = organId;
        return this;
    }
}

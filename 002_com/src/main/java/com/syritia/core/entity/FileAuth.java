/*
 * Maps a row of sys_file_auth, which grants one role a set of rights on one file. The role id and
 * file id name the pair, and three Integer flags hold the read, write and grant rights; setters
 * return this for chaining.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@Schema(description = "文件权限")
@TableName("sys_file_auth")
public class FileAuth implements Serializable {
    private static final long serialVersionUID = 1L;

    public FileAuth() {
    }

    @Schema(description = "角色id")
    @TableField("role_id")
    private String roleId;

    @Schema(description = "文件id")
    @TableField("file_id")
    private String fileId;

    /**
     * The right flags are boxed Integers, so a flag that was never set reads as null rather than
     * zero.
     */
    @Schema(description = "读权限")
    @TableField("readable")
    private Integer readable;

    @Schema(description = "写权限")
    @TableField("writeable")
    private Integer writeable;

    @Schema(description = "授权权限")
    @TableField("authable")
    private Integer authable;

    public String getRoleId() {
        return roleId;
    }

    public String getFileId() {
        return fileId;
    }

    public Integer getReadable() {
        return readable;
    }

    public Integer getWriteable() {
        return writeable;
    }

    public Integer getAuthable() {
        return authable;
    }

    public FileAuth setRoleId(final String roleId) {
        this.roleId = roleId;
        return this;
    }

    public FileAuth setFileId(final String fileId) {
        this.fileId = fileId;
        return this;
    }

    public FileAuth setReadable(final Integer readable) {
        this.readable = readable;
        return this;
    }

    public FileAuth setWriteable(final Integer writeable) {
        this.writeable = writeable;
        return this;
    }

    public FileAuth setAuthable(final Integer authable) {
        this.authable = authable;
        return this;
    }
}

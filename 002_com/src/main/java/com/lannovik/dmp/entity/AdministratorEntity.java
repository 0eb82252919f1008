/*
 * Maps one row of the dmp_administrator table through MyBatis-Plus. A row holds an administrator's
 * login name, password, display name, enabled flag, remark and two timestamps, and the @Schema
 * texts feed the Swagger API description. The class only stores values: each getter returns its
 * field as is and each setter overwrites it, with no checks or conversion. It is Serializable, so
 * instances can be written out with standard Java serialization.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

@TableName("dmp_administrator")
@Schema(description = "接口管理员")
@NotProguard
public class AdministratorEntity implements Serializable {
    /**
     * A fixed version id keeps earlier serialized instances readable after fields are added, since
     * Java would otherwise derive a new id from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marks id as the primary key column for MyBatis-Plus lookups by id; it is a String, so it is
     * not a numeric, auto-incremented key.
     */
    @TableId("id")
    private String id;

    /**
     * 登录名
     */
    @Schema(description = "登录名")
    @TableField("loginname")
    private String loginname;

    /**
     * 密码
     */
    @Schema(description = "密码")
    @TableField("password")
    private String password;

    /**
     * 用户名称
     */
    @Schema(description = "用户名称")
    @TableField("name")
    private String name;

    /**
     * 最近一次登录时间
     */
    @Schema(description = "最近一次登录时间")
    @TableField("last_login_time")
    private Date lastLoginTime;
    /**
     * 是否启用
     */
    @Schema(description = "是否启用")
    @TableField("enabled")
    private Boolean enabled;
    /**
     * 备注
     */
    @Schema(description = "备注")
    @TableField("remark")
    private String remark;
    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    @TableField("create_time")
    private Date createTime;



    public String getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes this entity;
     * the same holds for createTime.
     */
    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * Boolean rather than boolean, so this is null when the column is null; unboxing it in a
     * condition would then throw NullPointerException.
     */
    public Boolean getEnabled() {
        return enabled;
    }


    public String getRemark() {
        return remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setLoginname(final String loginname) {
        this.loginname = loginname;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLastLoginTime(final Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }


    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }
}

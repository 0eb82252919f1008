/*
 * Data record for one row of the sys_user table, mapped by MyBatis-Plus through the table and id
 * annotations and described for OpenAPI through the Schema annotations. It holds account,
 * personal, organisation, status and login-attempt fields and has no logic of its own. Each getter
 * returns its field, and each setter assigns its field and returns this, so updates can be
 * chained. The date fields carry Spring DateTimeFormat patterns that control how request
 * parameters are parsed into them.
 */
package com.syritia.core.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

@TableName("sys_user")
@Schema(description = "")
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Marked as the primary key, so BaseMapper methods such as selectById and updateById match
     * rows on this column.
     */
    @Schema(description = "id")
    @TableId
    private String id;
    @Schema(description = "登录名")
    private String username;
    /**
     * setPwd stores the value exactly as passed; this class does no encoding or checking.
     */
    @Schema(description = "密码")
    private String pwd;
    @Schema(description = "姓名")
    private String fullname;
    @Schema(description = "性别")
    private String sex;
    /**
     * The pattern applies when Spring binds a request parameter to this field, so a value such as
     * 1990-05-01 binds here.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @Schema(description = "生日")
    private Date birthday;
    @Schema(description = "机构ID")
    private String organId;
    @Schema(description = "职务")
    private String position;
    @Schema(description = "岗位")
    private String post;
    @Schema(description = "电话")
    private String tel;
    @Schema(description = "手机")
    private String mobile;
    @Schema(description = "备注")
    private String remark;
    @Schema(description = "email")
    private String email;
    /**
     * Defaults to 1, which the schema note marks as enabled, so a newly constructed User counts as
     * enabled until setEnabled changes it; setEnabled(null) clears the default.
     */
    @Schema(description = "是否停用 0 停用 1启用")
    private Integer enabled = 1;
    @Schema(description = "排序号")
    private Integer orderNo;
    /**
     * These timestamps use the full yyyy-MM-dd HH:mm:ss pattern for binding, so bound values need
     * both a date and a time; nothing here keeps them consistent with enabled.
     */
    @Schema(description = "启用时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date enabledDatetime;
    @Schema(description = "停用时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date disableDateTime;
    @Schema(description = "创建时间yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    @Schema(description = "失效日期 yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date expirationDate;
    @Schema(description = "首页模块")
    private String homeModule;
    /**
     * The error count and the next allowed login time are plain holders; nothing in this class
     * increments the count or compares the time with the clock.
     */
    @Schema(description = "登录错误次数")
    private Integer loginErrorCount;
    @Schema(description = "下次允许登录时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date loginEnabledDatetime;

    /**
     * Getters return the field itself, so a Date getter hands back the same mutable Date object
     * the entity holds.
     */
    public String getId() {
        return this.id;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPwd() {
        return this.pwd;
    }

    public String getFullname() {
        return this.fullname;
    }

    public String getSex() {
        return this.sex;
    }

    public Date getBirthday() {
        return this.birthday;
    }

    public String getOrganId() {
        return this.organId;
    }

    public String getPosition() {
        return this.position;
    }

    public String getPost() {
        return this.post;
    }

    public String getTel() {
        return this.tel;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getRemark() {
        return this.remark;
    }

    public String getEmail() {
        return this.email;
    }

    public Integer getEnabled() {
        return this.enabled;
    }

    public Integer getOrderNo() {
        return this.orderNo;
    }

    public Date getEnabledDatetime() {
        return this.enabledDatetime;
    }

    public Date getDisableDateTime() {
        return this.disableDateTime;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public Date getExpirationDate() {
        return this.expirationDate;
    }

    public String getHomeModule() {
        return this.homeModule;
    }

    public Integer getLoginErrorCount() {
        return this.loginErrorCount;
    }

    public Date getLoginEnabledDatetime() {
        return this.loginEnabledDatetime;
    }

    /**
     * Each setter returns this rather than void, so a record can be built in one expression, for
     * example new User().setUsername(name).setEnabled(1).
     */
    public User setId(final String id) {
        this.id = id;
        return this;
    }

    public User setUsername(final String username) {
        this.username = username;
        return this;
    }

    public User setPwd(final String pwd) {
        this.pwd = pwd;
        return this;
    }

    public User setFullname(final String fullname) {
        this.fullname = fullname;
        return this;
    }

    public User setSex(final String sex) {
        this.sex = sex;
        return this;
    }

    public User setBirthday(final Date birthday) {
        this.birthday = birthday;
        return this;
    }

    public User setOrganId(final String organId) {
        this.organId = organId;
        return this;
    }

    public User setPosition(final String position) {
        this.position = position;
        return this;
    }

    public User setPost(final String post) {
        this.post = post;
        return this;
    }

    public User setTel(final String tel) {
        this.tel = tel;
        return this;
    }

    public User setMobile(final String mobile) {
        this.mobile = mobile;
        return this;
    }

    public User setRemark(final String remark) {
        this.remark = remark;
        return this;
    }

    public User setEmail(final String email) {
        this.email = email;
        return this;
    }

    public User setEnabled(final Integer enabled) {
        this.enabled = enabled;
        return this;
    }

    public User setOrderNo(final Integer orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    public User setEnabledDatetime(final Date enabledDatetime) {
        this.enabledDatetime = enabledDatetime;
        return this;
    }

    public User setDisableDateTime(final Date disableDateTime) {
        this.disableDateTime = disableDateTime;
        return this;
    }

    public User setCreateTime(final Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public User setExpirationDate(final Date expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public User setHomeModule(final String homeModule) {
        this.homeModule = homeModule;
        return this;
    }

    public User setLoginErrorCount(final Integer loginErrorCount) {
        this.loginErrorCount = loginErrorCount;
        return this;
    }

    public User setLoginEnabledDatetime(final Date loginEnabledDatetime) {
        this.loginEnabledDatetime = loginEnabledDatetime;
        return this;
    }
}

/*
 * Holds one row of the QRTZ_JOB_INFO table as a mutable bean. MyBatis-Plus maps each annotated
 * field to the named column, and the swagger @Schema texts describe the same fields in the OpenAPI
 * model. Every setter assigns its field and returns this, so a record can be built in one chained
 * expression such as new JobInfoEntity().setJobName(name).setCron(expr).setTimeout(60). Nothing
 * here validates or defaults a value, so any column left unset stays null in the object.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

@TableName("QRTZ_JOB_INFO")
@Schema(description = "任务信息")
@NotProguard
public class JobInfoEntity implements Serializable {
	
	/**
	 * Kept at 1L; changing it makes instances serialized earlier fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**主键*/
	@TableId("JOB_ID")
	private String jobId;
	
	/**job名称*/
	@Schema(description = "job名称")
	@TableField("JOB_NAME")
	private String jobName;
	
	/**job描述信息*/
	@Schema(description = "job描述信息")
	@TableField("REMARK")
	private String remark;
	
	/**任务类型.spl,sql,groovy,trans*/
	@Schema(description = "任务类型.spl,sql,groovy,trans")
	@TableField("JOB_TYPE")
	private String jobType;
	
	/**cron表达式*/
	@Schema(description = "cron表达式")
	@TableField("CRON")
	private String cron;
	
	/**日志失效天数*/
	@Schema(description = "日志失效天数")
	@TableField("LOG_EXPIRY")
	private Integer logExpiry;
	
	/**是否启用*/
	@Schema(description = "是否启用")
	@TableField("ENABLED")
	private Integer enabled;
	
	/**创建者id*/
	@Schema(description = "创建人id")
	@TableField("USER_ID")
	private String userId;
	
	/**任务开始时间*/
	@Schema(description = "任务开始时间")
	@TableField("START_AT")
	private Date startAt;
	
	/**任务结束时间*/
	@Schema(description = "任务结束时间")
	@TableField("END_AT")
	private Date endAt;
	
	/**任务参数，json格式. 格式参考 JobOptions 类*/
	@Schema(description = "任务参数，json格式. 格式参考 JobOptions 类")
	@TableField("OPTIONS")
	private String options;
	
	/**超时时间,单位是秒*/
	@Schema(description = "超时时间,单位是秒")
	@TableField("TIMEOUT")
	private Integer timeout;
	
	/**本记录创建时间*/
	@Schema(description = "本记录创建时间")
	@TableField("CREATE_TIME")
	private Date createTime;
	
	/**本记录最后更新时间*/
	@Schema(description = "本记录最后更新时间")
	@TableField("UPDATE_TIME")
	private Date updateTime;
	
	/**
	 * 设置：主键
	 */
	public JobInfoEntity setJobId(final String jobId) {
		this.jobId = jobId;
		return this;
	}
	
	/**
	 * 获取：主键
	 */
	public String getJobId() {
		return jobId;
	}
	
	/**
	 * 设置：job名称
	 */
	public JobInfoEntity setJobName(final String jobName) {
		this.jobName = jobName;
		return this;
	}
	
	/**
	 * 获取：job名称
	 */
	public String getJobName() {
		return jobName;
	}
	
	/**
	 * 设置：job描述信息
	 */
	public JobInfoEntity setRemark(final String remark) {
		this.remark = remark;
		return this;
	}
	
	/**
	 * 获取：job描述信息
	 */
	public String getRemark() {
		return remark;
	}
	
	/**
	 * 设置：任务类型.spl,sql,groovy,trans
	 */
	public JobInfoEntity setJobType(final String jobType) {
		this.jobType = jobType;
		return this;
	}
	
	/**
	 * 获取：任务类型.spl,sql,groovy,trans
	 */
	public String getJobType() {
		return jobType;
	}
	
	/**
	 * 设置：cron表达式
	 */
	public JobInfoEntity setCron(final String cron) {
		this.cron = cron;
		return this;
	}
	
	/**
	 * 获取：cron表达式
	 */
	public String getCron() {
		return cron;
	}
	
	/**
	 * 设置：日志失效天数
	 */
	public JobInfoEntity setLogExpiry(final Integer logExpiry) {
		// The value is boxed, so null means "not set" and is distinct from 0; unboxing a null into
		// an int throws NullPointerException.
		this.logExpiry = logExpiry;
		return this;
	}
	
	/**
	 * 获取：日志失效天数
	 */
	public Integer getLogExpiry() {
		return logExpiry;
	}
	
	/**
	 * 设置：是否启用
	 */
	public JobInfoEntity setEnabled(final Integer enabled) {
		// Stored as an Integer, not a boolean, so any number or null is accepted; readers must
		// compare values and handle null themselves.
		this.enabled = enabled;
		return this;
	}
	
	/**
	 * 获取：是否启用
	 */
	public Integer getEnabled() {
		return enabled;
	}
	
	/**
	 * 设置：创建者id
	 */
	public JobInfoEntity setUserId(final String userId) {
		this.userId = userId;
		return this;
	}
	
	/**
	 * 获取：创建者id
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * 设置：任务开始时间
	 */
	public JobInfoEntity setStartAt(final Date startAt) {
		// The caller's Date reference is stored as is, so later changes to that Date object also
		// change this entity's value.
		this.startAt = startAt;
		return this;
	}
	
	/**
	 * 获取：任务开始时间
	 */
	public Date getStartAt() {
		return startAt;
	}
	
	/**
	 * 设置：任务结束时间
	 */
	public JobInfoEntity setEndAt(final Date endAt) {
		this.endAt = endAt;
		return this;
	}
	
	/**
	 * 获取：任务结束时间
	 */
	public Date getEndAt() {
		return endAt;
	}
	
	/**
	 * 设置：任务参数，json格式. 格式参考 JobOptions 类
	 */
	public JobInfoEntity setOptions(final String options) {
		// Kept as raw text; nothing here parses or checks the JSON, so malformed content only
		// shows up when some reader decodes it.
		this.options = options;
		return this;
	}
	
	/**
	 * 获取：任务参数，json格式. 格式参考 JobOptions 类
	 */
	public String getOptions() {
		return options;
	}
	
	/**
	 * 设置：超时时间,单位是秒
	 */
	public JobInfoEntity setTimeout(final Integer timeout) {
		// Boxed like the other numeric fields; a null timeout stays null here and does not become
		// 0.
		this.timeout = timeout;
		return this;
	}
	
	/**
	 * 获取：超时时间,单位是秒
	 */
	public Integer getTimeout() {
		return timeout;
	}
	
	/**
	 * 设置：本记录创建时间
	 */
	public JobInfoEntity setCreateTime(final Date createTime) {
		// This class does not fill the record timestamps itself; the value is only what a caller
		// sets.
		this.createTime = createTime;
		return this;
	}
	
	/**
	 * 获取：本记录创建时间
	 */
	public Date getCreateTime() {
		return createTime;
	}
	
	/**
	 * 设置：本记录最后更新时间
	 */
	public JobInfoEntity setUpdateTime(final Date updateTime) {
		// Not refreshed by any other setter, so an update keeps the old time unless the caller
		// sets a new one.
		this.updateTime = updateTime;
		return this;
	}
	
	/**
	 * 获取：本记录最后更新时间
	 */
	public Date getUpdateTime() {
		return updateTime;
	}
}

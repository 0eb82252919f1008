/*
 * Holds one row of the QRTZ_JOB_LOG table, one record per job run, as a mutable bean mapped by
 * MyBatis-Plus and described for the OpenAPI model by @Schema. Setters return this so a record can
 * be filled in one chain, for example setJobId(id).setState(1).setFireTime(fired). No value is
 * checked or defaulted, so unset columns stay null.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Table and column names must match the database as written; MyBatis-Plus uses them verbatim in
 * generated SQL.
 */
@TableName("QRTZ_JOB_LOG")
@Schema(description = "定时任务执行日志表")
@NotProguard
public class JobLogEntity implements Serializable {
	
	/**
	 * Fixed at 1L so serialized log records stay readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;
	
	/**主键*/
	@TableId("ID")
	private String id;
	
	/**任务id*/
	@Schema(description = "任务id")
	@TableField("JOB_ID")
	private String jobId;
	
	/**任务名称*/
	@Schema(description = "任务名称")
	@TableField("JOB_NAME")
	private String jobName;
	
	/**任务执行结果。1:成功; 0:失败*/
	@Schema(description = "任务执行结果。1:成功; 0:失败")
	@TableField("STATE")
	private Integer state;
	
	/**任务执行时间*/
	@Schema(description = "任务执行时间")
	@TableField("RUN_TIME")
	private BigDecimal runTime;
	
	/**任务触发时间*/
	@Schema(description = "任务触发时间")
	@TableField("FIRE_TIME")
	private Date fireTime;
	
	/**下次触发时间*/
	@Schema(description = "下次触发时间")
	@TableField("NEXT_FIRE_TIME")
	private Date nextFireTime;
	
	/**参数内容*/
	@Schema(description = "参数内容")
	@TableField("PARAMS")
	private String params;
	
	/**日志内容*/
	@Schema(description = "日志内容")
	@TableField("LOG_INFO")
	private String logInfo;
	
	/**
	 * 设置：主键
	 */
	public JobLogEntity setId(final String id) {
		this.id = id;
		return this;
	}
	
	/**
	 * 获取：主键
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 设置：任务id
	 */
	public JobLogEntity setJobId(final String jobId) {
		// The id is a plain string; this class does not check that it matches any job record.
		this.jobId = jobId;
		return this;
	}
	
	/**
	 * 获取：任务id
	 */
	public String getJobId() {
		return jobId;
	}
	
	/**
	 * 设置：任务名称
	 */
	public JobLogEntity setJobName(final String jobName) {
		this.jobName = jobName;
		return this;
	}
	
	/**
	 * 获取：任务名称
	 */
	public String getJobName() {
		return jobName;
	}
	
	/**
	 * 设置：任务执行结果。1:成功; 0:失败
	 */
	public JobLogEntity setState(final Integer state) {
		// Any Integer is accepted; the 1/0 meaning is only a convention, so null or other numbers
		// are stored unchanged.
		this.state = state;
		return this;
	}
	
	/**
	 * 获取：任务执行结果。1:成功; 0:失败
	 */
	public Integer getState() {
		return state;
	}
	
	/**
	 * 设置：任务执行时间
	 */
	public JobLogEntity setRunTime(final BigDecimal runTime) {
		// BigDecimal keeps the exact decimal value read from the column instead of rounding it
		// through a double.
		this.runTime = runTime;
		return this;
	}
	
	/**
	 * 获取：任务执行时间
	 */
	public BigDecimal getRunTime() {
		return runTime;
	}
	
	/**
	 * 设置：任务触发时间
	 */
	public JobLogEntity setFireTime(final Date fireTime) {
		// Stored by reference, so mutating the passed Date afterwards also changes this record.
		this.fireTime = fireTime;
		return this;
	}
	
	/**
	 * 获取：任务触发时间
	 */
	public Date getFireTime() {
		return fireTime;
	}
	
	/**
	 * 设置：下次触发时间
	 */
	public JobLogEntity setNextFireTime(final Date nextFireTime) {
		this.nextFireTime = nextFireTime;
		return this;
	}
	
	/**
	 * 获取：下次触发时间
	 */
	public Date getNextFireTime() {
		return nextFireTime;
	}
	
	/**
	 * 设置：参数内容
	 */
	public JobLogEntity setParams(final String params) {
		// Stored as raw text with no parsing or length check.
		this.params = params;
		return this;
	}
	
	/**
	 * 获取：参数内容
	 */
	public String getParams() {
		return params;
	}
	
	/**
	 * 设置：日志内容
	 */
	public JobLogEntity setLogInfo(final String logInfo) {
		this.logInfo = logInfo;
		return this;
	}
	
	/**
	 * 获取：日志内容
	 */
	public String getLogInfo() {
		return logInfo;
	}
}

/*
 * Holds one row of dmp_trans_exec_log, a record of one transition run with its parameters, runner,
 * time, outcome and error text. MyBatis-Plus maps the fields to lower-case columns and @Schema
 * documents them for the API. Setters return this so a log entry can be built in one chain.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Table and column names must match the database exactly, since MyBatis-Plus builds SQL from them.
 */
@TableName("dmp_trans_exec_log")
@Schema(description = "转换执行日志")
public class TransExecLogEntity implements Serializable {

  /**
   * Fixed at 1L to keep serialized instances compatible.
   */
  private static final long serialVersionUID = 1L;

  /**ID主键*/
  @TableId("id")
  @Schema(description = "ID")
  private String id;

  /**参数*/
  @TableField("param")
  @Schema(description = "参数")
  private String param;

  /**执行人id*/
  @TableField("user_id")
  @Schema(description = "执行人ID")
  private String userId;

  /**执行日期*/
  @TableField("create_time")
  @Schema(description = "执行日期")
  private Timestamp createTime;

  /**是否成功 1成功 0失败*/
  @TableField("status")
  @Schema(description = "是否成功 1成功 0 失败")
  private Integer status;

  /**错误信息*/
  @TableField("error_msg")
  @Schema(description = "错误信息")
  private String errorMsg;

  /**
   * 设置：ID主键
   */
  public TransExecLogEntity setId(final String id) {
    this.id = id;
    return this;
  }

  /**
   * 获取：ID主键
   */
  public String getId() {
    return id;
  }

  /**
   * 设置：参数
   */
  public TransExecLogEntity setParam(final String param) {
    this.param = param;
    return this;
  }

  /**
   * 获取：参数
   */
  public String getParam() {
    return param;
  }

  /**
   * 设置：执行人id
   */
  public TransExecLogEntity setUserId(final String userId) {
    this.userId = userId;
    return this;
  }

  /**
   * 获取：执行人id
   */
  public String getUserId() {
    return userId;
  }

  /**
   * 设置：执行日期
   */
  public TransExecLogEntity setCreateTime(final Timestamp createTime) {
    // Uses java.sql.Timestamp, a Date subclass, rather than java.util.Date; callers pass one, e.g.
    // new Timestamp(System.currentTimeMillis()). The reference is stored without a copy.
    this.createTime = createTime;
    return this;
  }

  /**
   * 获取：执行日期
   */
  public Timestamp getCreateTime() {
    return createTime;
  }

  /**
   * 设置：是否成功 1成功 0失败
   */
  public TransExecLogEntity setStatus(final Integer status) {
    // Any Integer or null is stored; the 1/0 meaning is a convention only.
    this.status = status;
    return this;
  }

  /**
   * 获取：是否成功 1成功 0失败
   */
  public Integer getStatus() {
    return status;
  }

  /**
   * 设置：错误信息
   */
  public TransExecLogEntity setErrorMsg(final String errorMsg) {
    // Holds the error text as given, with no truncation to the column size.
    this.errorMsg = errorMsg;
    return this;
  }

  /**
   * 获取：错误信息
   */
  public String getErrorMsg() {
    return errorMsg;
  }
}

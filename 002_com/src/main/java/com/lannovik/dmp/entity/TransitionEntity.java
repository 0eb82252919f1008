/*
 * Holds one row of dmp_transition, a data-processing flow with its name, configuration content,
 * group, SPL script and sharing and lock flags. MyBatis-Plus maps the annotated fields to
 * lower-case columns and @Schema documents them for the OpenAPI model. The share and locked fields
 * start at 0 rather than null. Setters return this so a flow can be built in one chained
 * expression.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

/**
 * The table name must match the database identifier exactly; all column names below are lower
 * case.
 */
@TableName("dmp_transition")
@Schema(description = "数据处理流程")
public class TransitionEntity implements Serializable {

  /**
   * Fixed at 1L so serialized flows stay readable across builds of this class.
   */
  private static final long serialVersionUID = 1L;

  /**指定id则做更新操作*/
  @TableId("id")
  @Schema(description = "指定id则做更新操作")
  private String id;

  /**流程名*/
  @TableField("name")
  @Schema(description = "流程名")
  private String name;

  /**流程配置内容*/
  @TableField("content")
  @Schema(description = "流程配置内容")
  private String content;

  /**分组id*/
  @TableField("group_id")
  @Schema(description = "分组id")
  private String groupId;

  /**备注*/
  @TableField("remark")
  @Schema(description = "备注")
  private String remark;

  /**创建时间*/
  @TableField("create_time")
  @Schema(description = "创建时间")
  private Date createTime;

  /**最后修改时间*/
  @TableField("last_updated_time")
  @Schema(description = "最后修改时间")
  private Date lastUpdatedTime;

  /**spl脚本*/
  @TableField("spl")
  @Schema(description = "spl脚本")
  private String spl;

  /**是否共享*/
  @TableField("share")
  @Schema(description = "是否共享")
  private Integer share = 0;

  /**创建者id*/
  @TableField("creator_id")
  @Schema(description = "创建者id")
  private String creatorId;

  /**是否锁定*/
  @TableField("locked")
  @Schema(description = "是否锁定")
  private Integer locked = 0;

  /**锁定人*/
  @TableField("locked_by")
  @Schema(description = "锁定人")
  private String lockedBy;

  /**
   * 设置：指定id则做更新操作
   */
  public TransitionEntity setId(final String id) {
    this.id = id;
    return this;
  }

  /**
   * 获取：指定id则做更新操作
   */
  public String getId() {
    return id;
  }

  /**
   * 设置：流程名
   */
  public TransitionEntity setName(final String name) {
    this.name = name;
    return this;
  }

  /**
   * 获取：流程名
   */
  public String getName() {
    return name;
  }

  /**
   * 设置：流程配置内容
   */
  public TransitionEntity setContent(final String content) {
    // The configuration text is stored as given; this class neither parses nor checks it.
    this.content = content;
    return this;
  }

  /**
   * 获取：流程配置内容
   */
  public String getContent() {
    return content;
  }

  /**
   * 设置：分组id
   */
  public TransitionEntity setGroupId(final String groupId) {
    this.groupId = groupId;
    return this;
  }

  /**
   * 获取：分组id
   */
  public String getGroupId() {
    return groupId;
  }

  /**
   * 设置：备注
   */
  public TransitionEntity setRemark(final String remark) {
    this.remark = remark;
    return this;
  }

  /**
   * 获取：备注
   */
  public String getRemark() {
    return remark;
  }

  /**
   * 设置：创建时间
   */
  public TransitionEntity setCreateTime(final Date createTime) {
    this.createTime = createTime;
    return this;
  }

  /**
   * 获取：创建时间
   */
  public Date getCreateTime() {
    return createTime;
  }

  /**
   * 设置：最后修改时间
   */
  public TransitionEntity setLastUpdatedTime(final Date lastUpdatedTime) {
    // Nothing in this class refreshes the time; callers set it on each change.
    this.lastUpdatedTime = lastUpdatedTime;
    return this;
  }

  /**
   * 获取：最后修改时间
   */
  public Date getLastUpdatedTime() {
    return lastUpdatedTime;
  }

  /**
   * 设置：spl脚本
   */
  public TransitionEntity setSpl(final String spl) {
    // The script text is stored raw; no syntax check happens here.
    this.spl = spl;
    return this;
  }

  /**
   * 获取：spl脚本
   */
  public String getSpl() {
    return spl;
  }

  /**
   * 设置：是否共享
   */
  public TransitionEntity setShare(final Integer share) {
    // The field starts at 0, so a new entity inserted without calling this still writes 0. Passing
    // null replaces that default, and MyBatis-Plus then leaves the column out of the insert under
    // its default not-null strategy.
    this.share = share;
    return this;
  }

  /**
   * 获取：是否共享
   */
  public Integer getShare() {
    return share;
  }

  /**
   * 设置：创建者id
   */
  public TransitionEntity setCreatorId(final String creatorId) {
    this.creatorId = creatorId;
    return this;
  }

  /**
   * 获取：创建者id
   */
  public String getCreatorId() {
    return creatorId;
  }

  /**
   * 设置：是否锁定
   */
  public TransitionEntity setLocked(final Integer locked) {
    // Starts at 0 like share, so a fresh entity counts as unlocked unless a caller sets otherwise.
    this.locked = locked;
    return this;
  }

  /**
   * 获取：是否锁定
   */
  public Integer getLocked() {
    return locked;
  }

  /**
   * 设置：锁定人
   */
  public TransitionEntity setLockedBy(final String lockedBy) {
    // Set independently of locked; this class does not keep the two consistent, so changing one
    // leaves the other as it was.
    this.lockedBy = lockedBy;
    return this;
  }

  /**
   * 获取：锁定人
   */
  public String getLockedBy() {
    return lockedBy;
  }
}

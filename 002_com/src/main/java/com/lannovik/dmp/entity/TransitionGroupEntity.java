/*
 * Holds one row of dmp_transition_group, a named group that points to its parent by id and keeps a
 * path string. MyBatis-Plus maps the fields to lower-case columns, and setters return this for
 * chaining.
 */
package com.lannovik.dmp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Table and column names must match the database exactly.
 */
@TableName("dmp_transition_group")
@Schema(description = "流程分组")
public class TransitionGroupEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  /**id*/
  @TableField("id")
  private String id;

  /**组名*/
  @TableField("name")
  @Schema(description = "组名")
  private String name;

  /**上级id*/
  @TableField("parent_id")
  @Schema(description = "上级id")
  private String parentId;

  /**路径*/
  @TableField("path")
  private String path;

  /**
   * 设置：id
   */
  public TransitionGroupEntity setId(final String id) {
    // The id is mapped with @TableField, not @TableId; by default MyBatis-Plus still treats a
    // field named id as the key when no @TableId is present.
    this.id = id;
    return this;
  }

  /**
   * 获取：id
   */
  public String getId() {
    return id;
  }

  /**
   * 设置：组名
   */
  public TransitionGroupEntity setName(final String name) {
    this.name = name;
    return this;
  }

  /**
   * 获取：组名
   */
  public String getName() {
    return name;
  }

  /**
   * 设置：上级id
   */
  public TransitionGroupEntity setParentId(final String parentId) {
    // Stored as a plain string; this class does not check that it names an existing group.
    this.parentId = parentId;
    return this;
  }

  /**
   * 获取：上级id
   */
  public String getParentId() {
    return parentId;
  }

  /**
   * 设置：路径
   */
  public TransitionGroupEntity setPath(final String path) {
    this.path = path;
    return this;
  }

  /**
   * 获取：路径
   */
  public String getPath() {
    return path;
  }
}

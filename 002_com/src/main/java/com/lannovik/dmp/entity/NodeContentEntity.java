/*
 * Carries a node id and its flow configuration text as a request or response body; unlike the
 * other entities it has no table or column annotations, so MyBatis-Plus does not map it. Setters
 * return this for chaining.
 */
package com.lannovik.dmp.entity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@Schema(description = "获取指定节点数据表单")
public class NodeContentEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  @Schema(description = "指定nodeId")
  private String nodeId;

  @Schema(description = "流程配置内容")
  private String content;

  /**
   * 设置：指定nodeId
   */
  public NodeContentEntity setNodeId(final String nodeId) {
    this.nodeId = nodeId;
    return this;
  }

  /**
   * 获取：指定nodeId
   */
  public String getNodeId() {
    return nodeId;
  }

  /**
   * 设置：流程配置内容
   */
  public NodeContentEntity setContent(final String content) {
    this.content = content;
    return this;
  }

  /**
   * 获取：流程配置内容
   */
  public String getContent() {
    return content;
  }
}

/*
 * Node of a tree that mixes API groups and APIs. children nest the same type recursively, and pid
 * holds the parent node's id.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 分组树的节点, a group or an API (type "group" or "api")
 */
@Data
@Schema(description = "分组树节点(包含接口)")
@NotProguard
public class FullGroupTreeNode {
    @Schema(description = "id")
    private String id;
    @Schema(description = "名称")
    private String name;
    @Schema(description = "上级id")
    private String pid;
    @Schema(description = "分组路径")
    private String path;
    @Schema(description = "节点类型(group,api)")
    private String type;
    /**
     * Has no initializer, so this list is null until set.
     */
    @Schema(description = "下级节点")
    private List<FullGroupTreeNode> children;
}

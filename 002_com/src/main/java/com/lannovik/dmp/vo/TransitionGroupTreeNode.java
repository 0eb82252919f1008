/*
 * Node of the process group tree, where children hold sub-groups or processes, so a client walks
 * the whole tree from the root nodes.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程分组树的节点: 一个分组, 或(trans 为 true 时)分组下的一个流程. children is never null.
 */
@Data
@Schema(description = "流程分组树节点")
@NotProguard
public class TransitionGroupTreeNode {

    private String id;
    @Schema(description = "名称")
    private String name;
    @Schema(description = "上级id")
    private String parentId;
    @Schema(description = "名称路径")
    private String path;
    @Schema(description = "是否是流程")
    private boolean trans;
    @Schema(description = "下级")
    private List<TransitionGroupTreeNode> children = new ArrayList<>();

    /**
     * Replaces the Lombok setter so that a null list becomes an empty one and leaf nodes serialize
     * with an empty children list.
     */
    public void setChildren(List<TransitionGroupTreeNode> children) {
        this.children = children == null ? new ArrayList<>() : children;
    }
}

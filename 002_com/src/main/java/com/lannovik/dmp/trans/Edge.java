/*
 * Serializable link between two flow nodes, identified by node ids; Transition reads these from
 * the edges array of its JSON.
 */
package com.lannovik.dmp.trans;

import lombok.Data;

import java.io.Serializable;

/**
 * 转换流程中两个节点之间的连线
 */
@Data
public class Edge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * 流初节点id
     */
    private String sourceNodeId;

    /**
     * 流末节点id
     */
    private String targetNodeId;
}

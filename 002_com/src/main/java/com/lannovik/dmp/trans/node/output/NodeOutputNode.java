/*
 * Generates script that copies the incoming node's data into the variable of another node named by
 * nodeId, optionally clearing it first. getSpl looks that target up in nodeVarMap, so the target
 * must have been registered by a node generated earlier. It then registers itself, emits the copy
 * between appendNodeBegin and appendNodeEnd, and calls excNextNode. getPreviewSpl rebuilds the
 * incoming tables from metadata and returns the first under this node's name.
 */
package com.lannovik.dmp.trans.node.output;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NodeOutputNode extends Node {

    private String nodeId;//节点id
    /**
     * When false, the target is reset before the insert, so its earlier rows are not kept.
     */
    private boolean append = false;//直接追加数据



    @Override
    public void getSpl(final Map<String, String> nodeVarMap, final Transition transition, final String prefix, final StringBuffer stringBuffer) {

        // Both checks only log a failure row and return before registration and before
        // excNextNode, so nothing downstream of this node is emitted.
        if (StrUtil.isEmpty(nodeId)) {
            stringBuffer.append(prefix + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"输出节点为空\")\n");
            return;
        }
        final String insertVar = nodeVarMap.get(nodeId);
        if (StrUtil.isBlank(insertVar)) {
            stringBuffer.append(prefix + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"输出节点不存在\")\n");
            return;
        }

        appendNodeBegin(stringBuffer, prefix);
        final String cellName = TransitionUtil.getCellName(stringBuffer.toString());
        nodeVarMap.put(getId(), getName());

        final List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        // Only the first incoming edge's node is read; with no incoming edge get(0) throws.
        final String nodeVar = nodeVarMap.get(incomeNodeIds.get(0));
        stringBuffer.append(prefix + "\t>" + getName() + "=" + nodeVar + "\n");

        if (!append) {
            stringBuffer.append(prefix + "\t>" + insertVar + ".reset()\n");
        }
        // For target V and node N with append false, the emitted lines are 'V.reset()' followed by
        // 'V.insert@f(0:N)'.
        stringBuffer.append(prefix + "\t>" + insertVar + ".insert@f(0:" + getName() + ")\n");

        appendNodeEnd(stringBuffer, prefix, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, getId(), prefix, stringBuffer);
    }



    @Override
    public String getPreviewSpl(final Transition transition, final int count, final StringBuffer stringBuffer) {
        // Unlike the other output nodes, an empty nodeId by itself makes the preview empty.
        if (StrUtil.isEmpty(nodeId)) {
            return "";
        }

        final List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node node : incomeNodes) {
            final List<Metadata> metas = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metas.stream().map(m -> m.getName()).collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metas, node.getName()));
        }
        final String nodeVar = incomeNodes.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + nodeVar + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }


    public String getNodeId() {
        return nodeId;
    }

    public boolean isAppend() {
        return append;
    }

    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }

    public void setAppend(final boolean append) {
        this.append = append;
    }

}

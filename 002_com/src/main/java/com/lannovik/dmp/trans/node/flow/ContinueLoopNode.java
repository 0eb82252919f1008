/*
 * Generates SPL for a flow node that copies its first incoming table into a variable named after
 * the node and then emits a next line. getSpl places these lines in the block opened by
 * appendNodeBegin and closed by appendNodeEnd, and then hands generation on to successors with
 * excNextNode. getPreviewSpl rebuilds each incoming table from its metadata and returns the first
 * under this node's name.
 */
package com.lannovik.dmp.trans.node.flow;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 继续循环的节点
 *
 */
public class ContinueLoopNode extends Node {

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String previousLinePrefix, StringBuffer stringBuffer) {

        List<Edge> edgeList = transition.getEdgeList();

        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());

        appendNodeBegin(stringBuffer, previousLinePrefix);
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

        // When there is no predecessor, nothing is written into the block and nodeVarMap gets no
        // entry for this node, so later lookups of its id return null.
        if (incomeNodeIds.size() > 0) {
            String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
            nodeVarMap.put(getId(), getName());
            stringBuffer.append(previousLinePrefix + "\t>" + getName() + "=" + tableVar + "\n");
            // Written with the same prefix and tab as the copy, so it sits inside this node's
            // block.
            stringBuffer.append(previousLinePrefix + "\tnext\n");
        }
        appendNodeEnd(stringBuffer, previousLinePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, getId(), previousLinePrefix, stringBuffer);

    }


    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        // Without an incoming node the preview is the empty string.
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node e : incomeNodes) {
            List<Metadata> metadata = e.getMetadata();
            stringBuffer.append(">" + e.getName() + "=create(" + metadata.stream()
                    .map(obj -> obj.getName())
                    .collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, e.getName()));
        }
        String incomeVar = incomeNodes.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }
}

/*
 * Emits a user-written SPL script as one node of the generated program. getSpl binds the node
 * variable to the first incoming table, or to null when there is none, then pastes the script line
 * by line inside the appendNodeBegin/appendNodeEnd block and continues with excNextNode.
 */
package com.lannovik.dmp.trans.node.flow;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 执行spl脚本的节点
 *
 */
@Getter
@Setter
public class ExecuteSplNode extends Node {
    /**
     * spl脚本
     */
    private String splScript;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String previousLinePrefix, StringBuffer stringBuffer) {
        // A blank script is logged in __logData with status "空闲", and the method returns before
        // excNextNode, so nothing after this node is generated from here.
        if (StrUtil.isBlank(splScript)) {
            stringBuffer.append(previousLinePrefix + ">__logData.insert(0,"
                    + "\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"空闲\",null,null,null)\n");
            return;
        }
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        // Registered before the predecessor check, so successors find this node's name in
        // nodeVarMap even when the variable starts as null.
        nodeVarMap.put(getId(), getName());
        appendNodeBegin(stringBuffer, previousLinePrefix);
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
        if (incomeNodeIds.size() > 0) {
            String incomeVar = nodeVarMap.get(incomeNodeIds.get(0));
            stringBuffer.append(previousLinePrefix + "\t>" + getName() + "=" + incomeVar + "\n");
        } else {
            stringBuffer.append(previousLinePrefix + "\t>" + getName() + "=null\n");
        }
        // Every script line gets the prefix, a tab and ">"; for example, "a=1\nb=2" with an empty
        // prefix becomes "\t>a=1" and "\t>b=2" on two lines. Only "\n" is split, so a "\r" before
        // it stays at the end of the line.
        stringBuffer.append(previousLinePrefix + "\t>" + splScript.replace("\n", "\n" + previousLinePrefix + "\t>") + "\n");
        appendNodeEnd(stringBuffer, previousLinePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, getId(), previousLinePrefix, stringBuffer);
    }

    /**
     * Unlike the other previews, this one runs the user script against the first incoming table,
     * with no indentation. A blank script gives "".
     */
    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        if (StrUtil.isBlank(splScript)) {
            return "";
        }
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (incomeNodes.size() > 0) {
            Node e = incomeNodes.get(0);
            List<Metadata> metadata = e.getMetadata();
            stringBuffer.append(">" + e.getName() + "=create(" + metadata.stream()
                    .map(obj -> obj.getName())
                    .collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, e.getName()));
            String incomeVar = e.getName();
            stringBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        } else {
            stringBuffer.append(">" + getName() + "=null\n");
        }
        stringBuffer.append(">" + splScript.replace("\n", "\n>") + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }
}

/*
 * Emits SPL lines that sort the single incoming table by an ordered list of fields, choosing the
 * multithreaded sort option when multithreading is set. getSpl checks the field list, reads the
 * input variable from nodeVarMap and registers this node's name under its id. It wraps the sort
 * between appendNodeBegin and appendNodeEnd and then continues with excNextNode. getPreviewSpl
 * rebuilds the input tables from their metadata and applies the same sort for a standalone
 * preview.
 */
package com.lannovik.dmp.trans.node.tabletrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 表排序
 */
@Getter
@Setter
public class TableSortNode extends Node {
    private boolean multithreading = false;//是否打开多线程排序
    /**
     * List order is sort priority, because the fields are joined in this order into the sort call.
     */
    private List<Field> sortFields = new ArrayList<Field>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        //无任何排序，不处理，直接中断执行
        boolean isCheckOK = (sortFields.size() > 0 && StrUtil.isNotEmpty(sortFields.get(0).getName()));

        List<Edge> edges = transition.getEdgeList();
        List<String> nodeIds = TransitionUtil.getIncomeNodeIds(edges, getId());

        if (!isCheckOK) {
            stringBuffer.append(linePrefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",0,0,\"无任何排序字段\")" + "\n");
            return;
        }

        String incomeTableVar = nodeVarMap.get(nodeIds.get(0));
        nodeVarMap.put(getId(), getName());

        //开始处理节点
        appendNodeBegin(stringBuffer, linePrefix);
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

        // The @v option is used by default; @vm is used when multithreading is set.
        String sortOp = "@v";
        if (multithreading) {
            sortOp = "@vm";
        }

        stringBuffer.append(linePrefix + "\t>" + getName() + "=" + incomeTableVar + "\n");
        if (isCheckOK) {
            // Example: fields a with sortType 1 and b with -1 produce name.sort@v(a:1,b:-1); each
            // sortType is written as a bare number.
            stringBuffer.append(linePrefix + "\t>" + getName() + "=" + getName() + ".sort" + sortOp + "(" + sortFields.stream().map(obj -> obj.name + ":" + obj.sortType).collect(Collectors.joining(",")) + ")\n");
        }
        stringBuffer.append(linePrefix + "\t>" + getName() + "=" + getName() + ".derive()\n");

        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, getId(), linePrefix, stringBuffer);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewLimit, StringBuffer stringBuffer) {
        List<Node> nodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (nodes.size() == 0) {
            return "";
        }

        for (Node node : nodes) {
            List<Metadata> metadata = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(obj -> {
                return obj.getName();
            }).collect(Collectors.joining(",")) + ")" + "\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
        }

        String incomeTableVar = nodes.get(0).getName();
        //组成当前节点的预览语句
        stringBuffer.append(">" + getName() + "=" + incomeTableVar + "\n");
        // Unlike getSpl, the preview skips the sort without logging when the check fails, and it
        // adds no derive() step.
        if (sortFields.size() > 0 && StrUtil.isNotEmpty(sortFields.get(0).getName())) {
            stringBuffer.append(">" + getName() + "=" + getName() + ".sort" + (multithreading ? "@vm" : "@v") + "(" + sortFields.stream().map(obj -> obj.name + ":" + obj.sortType).collect(Collectors.joining(",")) + ")\n");
        }
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }

    @Data
    public static class Field {
        private String name;//需要排序的字段名
        /**
         * Integer written after the colon of its field in the sort expression.
         */
        private int sortType;
    }
}

/*
 * Ends the generated script: getSpl emits a return of the first upstream node's data, capped at
 * limit rows, together with __logData. It emits no node begin or end and does not call
 * excNextNode, so nothing is generated after it. getPreviewSpl rebuilds the incoming tables from
 * metadata and returns the first under this node's name.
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

public class ResultOutputNode extends Node {

    private String limit;//输出前N行数据，0全部输出

    @Override
    public void getSpl(final Map<String, String> nodeVarMap, final Transition transition, final String prefix, final StringBuffer stringBuffer) {

        // A blank limit defaults to 1000 and is written back to the field, so getLimit returns
        // '1000' afterwards.
        if (StrUtil.isBlank(limit)) {
            limit = "1000";
        }

        // Requires at least one incoming edge; only the first upstream node's variable is
        // returned.
        final List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        String nodeVar = nodeVarMap.get(incomeNodeIds.get(0));
        // Only the exact string '0' returns the whole table. Otherwise, with limit 1000 and input
        // T, the line is 'return if(T.count()>1000,T.m(1:1000),T),__logData'. Only a table with
        // more rows than the limit goes through m(1:limit).
        if ("0".equalsIgnoreCase(limit)) {
            stringBuffer.append(prefix + "return " + nodeVar + ",__logData\n");
        } else {
            stringBuffer.append(prefix + "return if(" + nodeVar + ".count()>" + limit + "," + nodeVar + ".m(1:" + limit + ")," + nodeVar + "),__logData\n");
        }
    }



    @Override
    public String getPreviewSpl(final Transition transition, final int count, final StringBuffer stringBuffer) {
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


    /** 字段映射 */
    public static class Field {
        private String tableField;//表字段
        private String streamField;//流字段
        public void setTableField(final String tableField) {
            this.tableField = tableField;
        }
        public void setStreamField(final String streamField) {
            this.streamField = streamField;
        }
        public String getTableField() {
            return tableField;
        }
        public String getStreamField() {
            return streamField;
        }
    }
    public String getLimit() {
        return limit;
    }

    public void setLimit(final String limit) {
        this.limit = limit;
    }
}

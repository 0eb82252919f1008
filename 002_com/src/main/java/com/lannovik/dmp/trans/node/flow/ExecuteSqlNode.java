/*
 * Generates SPL that runs a SQL statement with parameter expressions against a named data source
 * as one node of the program. getSpl checks the configuration, binds the node variable to the
 * first incoming table or null, emits one execute call inside the appendNodeBegin/appendNodeEnd
 * block, and continues through excNextNode.
 */
package com.lannovik.dmp.trans.node.flow;

import cn.hutool.core.util.StrUtil;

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
 * 执行SQL语句
 *
 */
@Getter
@Setter
public class ExecuteSqlNode extends Node {
    /**
     * 数据源名称
     */
    private String datasource;
    /**
     * sql语句
     */
    private String sql;
    /**
     * sql语句参数，函数表达式列表
     */
    private List<Param> params = new ArrayList<>();
    /**
     * 是否自动提交事务
     */
    private boolean autoCommit = false;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String previousLinePrefix, StringBuffer stringBuffer) {
        // A blank data source or SQL is logged as "空闲" in __logData, and generation stops at this
        // node, successors included.
        if (StrUtil.isBlank(getDatasource()) || StrUtil.isBlank(getSql())) {
            stringBuffer.append(previousLinePrefix + ">__logData.insert(0,"
                    + "\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"空闲\",null,null,null)\n");
            return;
        }
        // This overwrites the stored sql field, so the object keeps the single-line form after
        // generation.
        sql = sql.replace("\n", " ");
        nodeVarMap.put(getId(), getName());
        appendNodeBegin(stringBuffer, previousLinePrefix);
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        if (incomeNodeIds.size() > 0) {
            String incomeVar = nodeVarMap.get(incomeNodeIds.get(0));
            stringBuffer.append(previousLinePrefix + "\t>" + getName() + "=" + incomeVar + "\n");
        } else {
            stringBuffer.append(previousLinePrefix + "\t>" + getName() + "=null\n");
        }
        String joinOption = "";
        // The @k option is added only when autoCommit is false; with autoCommit true the call is a
        // plain execute.
        if (!autoCommit) {
            joinOption += "@k";
        }
        // The newlines are spaces already, so this second replacement finds none; the "\r" of "\r\n" stays.
        stringBuffer.append(previousLinePrefix + "\t>" + getDatasource() + ".execute" + joinOption + "(\"" + TransitionUtil.escapeSplString(getSql().replaceAll("\\r?\\n"," ")) + "\"");
        // Each parameter expression is appended unescaped after the quoted SQL, in list order, so
        // params a and b give execute@k("...",a,b); only the SQL text goes through
        // escapeSplString.
        for (Param param : params) {
            stringBuffer.append("," + param.getExpression());
        }
        stringBuffer.append(")\n");
        appendNodeEnd(stringBuffer, previousLinePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, getId(), previousLinePrefix, stringBuffer);
    }

    /**
     * Preview only copies the first incoming table, and is "" without one or without SQL. The SQL
     * is not emitted.
     */
    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {

        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        // Unlike getSpl, the data source is not checked here.
        if (incomeNodes.size() == 0 || StrUtil.isBlank(getSql())) {
            return "";
        }
        sql = sql.replace("\n", " ");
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

    /**
     * A single SQL parameter, kept as an SPL expression string and written into the call as it is.
     */
    @Data
    public static class Param {
        /**
         * 函数参数值的表达式
         */
        private String expression;
    }
}

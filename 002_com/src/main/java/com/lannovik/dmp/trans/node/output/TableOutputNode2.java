/*
 * Generates SPL script text for a node that writes the upstream table into a database table by
 * opening a connection and running a parameterised INSERT for every row. It also generates a
 * preview script that only rebuilds the upstream data. getSpl takes the upstream variable from
 * nodeVarMap and records this node's own variable there. Between appendNodeBegin and appendNodeEnd
 * it emits, in order, connect, an optional TRUNCATE, the INSERT, an optional commit, close, and a
 * copy of the upstream table; it then hands off to excNextNode. A missing data source, table or
 * field list yields only a failure log line.
 */
package com.lannovik.dmp.trans.node.output;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @Description: 表输出节点，通过数据源连接执行 INSERT 语句将上游表写入目标表
 */
@NoArgsConstructor
@Getter
@Setter
public class TableOutputNode2 extends Node {
    private String datasource;
    private String dbName;
    private String table;
    private boolean truncate = false;
    private boolean autoCommit = false;
    /**
     * Each entry pairs a target column with an upstream column; list order fixes the column order
     * of the INSERT and of its parameter expressions.
     */
    List<Field> fields = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        // In manual-commit mode every execute call gets @k, the TRUNCATE included, so neither
        // statement is committed by execute itself; the commit() emitted after the insert does
        // that.
        String joinOption = "";
        if (!autoCommit) {
            //不自动提交的话，需要在execute函数，加上k
            joinOption += "@k";
        }

        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        // Only the first incoming edge is used; get(0) throws IndexOutOfBoundsException when the
        // node has no incoming edge.
        String incomeVar = nodeVarMap.get(incomeNodeIds.get(0));
        // A blank data source or table, or an empty field list, skips all generation below and
        // goes to the else branch.
        if (!StrUtil.isBlank(datasource) && !StrUtil.isBlank(table) && fields.size() != 0) {
            nodeVarMap.put(getId(), getName());
            //输出类节点，一般不需要检查外部表、宏变量等，直接写内部逻辑代码
            appendNodeBegin(stringBuffer, linePrefix);
            // Derived from the buffer text right after appendNodeBegin, so it must be read before
            // the connect line is appended; appendNodeEnd receives it.
            String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

            //链接数据源
            stringBuffer.append(linePrefix + "\t>__datasource=connect(\"" + this.getDatasource() + "\")\n");
            //清空表
            if (truncate) {
                stringBuffer.append(linePrefix + "\t>__datasource.execute" + joinOption + "(\"TRUNCATE TABLE " + this.getTable() + "\")\n");
            }
            //通过流字段和表字段的映射 将数据逐行插入表中
            //insert into table (f1,f2,f3)values (v1,v2,v3)
            String insertFieldNames = fields.stream().map(obj -> obj.getTableField()).collect(Collectors.joining(","));
            String insertFieldValues = fields.stream().map(obj -> "?").collect(Collectors.joining(","));
            String insertFieldValueExps = fields.stream().map(obj -> "~." + obj.getStreamField()).collect(Collectors.joining(","));
            // With table t, fields [(id←ID),(nm←NAME)], upstream variable src and manual commit,
            // the line is __datasource.execute@k(src,"INSERT INTO t(id,nm)
            // VALUES(?,?)",~.ID,~.NAME), where ~ is the current row of src. One ? is emitted per
            // field, so placeholders and expressions stay in step.
            stringBuffer.append(linePrefix + "\t>__datasource.execute" + joinOption + "(" + incomeVar + ",\"INSERT INTO " + this.getTable() + "(" + insertFieldNames + ") VALUES(" + insertFieldValues + ")\"," + insertFieldValueExps + ")\n");
            //提交事务
            if (!autoCommit) {
                // The commit must come after the INSERT and before close, otherwise the @k
                // statements would be closed uncommitted.
                stringBuffer.append(linePrefix + "\t>__datasource.commit()\n");
            }
            //关闭连接
            stringBuffer.append(linePrefix + "\t>__datasource.close()\n");
            //复制上一个节点表到本节点
            stringBuffer.append(linePrefix + "\t>" + getName() + "=" + incomeVar + "\n");

            appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
            excNextNode(nodeVarMap, transition, getId(), linePrefix, stringBuffer);
        } else {
            // No nodeVarMap entry is made and excNextNode is not called here, so downstream nodes
            // are not generated from this one.
            stringBuffer.append(linePrefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"数据源、表或字段为空\")\n");
            return;
        }

    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        // The preview never connects to the data source: it rebuilds each upstream table from
        // metadata and sample inserts, copies the first under this node's name, and returns the
        // full buffer, or an empty string when there is no upstream node.
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        if (incomeNodes.size() == 0) {
            return "";
        }

        //先处理上游表
        for (Node node : incomeNodes) {
            List<Metadata> metadata = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(obj -> obj.getName()).collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
        }

        //只会处理上游第一张表
        String incomeVar = incomeNodes.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }


    @Getter
    @Setter
    public static class Field {

        private String tableField;
        private String streamField;
    }
}

/*
 * Generates SPL script text for a node that writes the upstream node's table into a database table
 * through the data source's update function. It also generates a preview script that only rebuilds
 * the upstream data. getSpl looks up the upstream variable name in the shared nodeVarMap and emits
 * a copy of that table under this node's name. It then emits an update@ call whose options, column
 * mappings and key all come from the node's fields, wraps both lines with appendNodeBegin and
 * appendNodeEnd, and hands off to excNextNode. The node must record its own variable in nodeVarMap
 * before downstream code is generated.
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
 * @Description: 表输出节点，通过数据源的 update 函数将上游表写入目标表
 */
@NoArgsConstructor
@Getter
@Setter
public class TableOutputNode extends Node {
    /**
     * Written verbatim in front of .update in the generated script; a blank value sends getSpl to
     * the failure-log path.
     */
    private String datasource;
    private String dbName;
    private String table;
    private boolean truncate = false;
    private boolean autoCommit = false;
    /**
     * Ordered mappings from a target column to an upstream column; the first entry's table column
     * also serves as the update key, and an empty list sends getSpl to the failure-log path.
     */
    List<Field> fields = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        // Option letters are i always, k when not auto-committing and a when truncating;
        // autoCommit=false with truncate=true gives "@ika", and autoCommit=true with
        // truncate=false gives "@i".
        String option = "@i";
        if (!autoCommit) {
            option += "k";
        }
        if (truncate) {
            option += "a";
        }

        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        // Only the first incoming edge is used; get(0) throws IndexOutOfBoundsException when the
        // node has no incoming edge.
        String incomeVar = nodeVarMap.get(incomeNodeIds.get(0));

        // Returns after one failure log line, before this node is recorded in nodeVarMap and
        // before excNextNode runs, so nothing downstream of this node gets generated.
        if (StrUtil.isBlank(datasource) || StrUtil.isBlank(table) || fields.size() == 0) {
            stringBuffer.append(linePrefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"数据源、表或字段为空\")\n");
            return;
        }

        nodeVarMap.put(getId(), getName());

        //输出类节点，一般不需要检查外部表、宏变量等，直接写内部逻辑代码
        appendNodeBegin(stringBuffer, linePrefix);
        // Derived from the buffer text right after appendNodeBegin, so it must be read before any
        // body line is appended; appendNodeEnd receives it.
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
        //复制上一个节点表到本节点
        stringBuffer.append(linePrefix + "\t>" + getName() + "=" + incomeVar + "\n");
        //更新表
        stringBuffer.append(linePrefix + "\t>" + this.getDatasource() + ".update" + option + "("+getName()+"," + this.getTable());
        for (Field field : fields) {
            String streamField = field.getStreamField();
            String tableField = field.getTableField();
            stringBuffer.append("," + tableField + ":" + streamField);
        }
        // With datasource ds, name out, table t, fields [(id←ID),(nm←NAME)] and manual commit, the
        // emitted line is ds.update@ik(out,t,id:ID,nm:NAME;id).
        String keyFieldName = fields.get(0).getTableField();
        stringBuffer.append(";" + keyFieldName);
        stringBuffer.append(")\n");


        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, getId(), linePrefix, stringBuffer);
    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        // The preview never touches the data source: it rebuilds each upstream table from its
        // metadata and sample inserts, then copies the first one under this node's name. It
        // returns the whole buffer, including any earlier content; with no upstream node it
        // returns an empty string.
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

/*
 * Emits SPL lines that combine two tables row-wise. Both tables are first widened to the union of
 * their column names, then concatenated, deduplicated, intersected or subtracted according to
 * unionType. The two inputs are named by topTable and belowTable, which are node ids resolved
 * through nodeVarMap rather than through the incoming edges. getSpl wraps the work between
 * appendNodeBegin and appendNodeEnd, clears its temporaries and calls excNextNode. getPreviewSpl
 * rebuilds the input tables from their metadata and emits the same combination for a standalone
 * preview.
 */
package com.lannovik.dmp.trans.node.tabletrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 表的行合并
 */
public class TableUnionNode extends Node {
    /**
     * Node id of the table whose rows come first; belowTable names the second input.
     */
    private String topTable;
    private String belowTable;
    private String unionType; // union/unionall  intersect/except/exceptall

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {

        //取上表和下表对应的变量
        String topVar = nodeVarMap.get(topTable);
        String belowVar = nodeVarMap.get(belowTable);

        // If either input has no registered variable, the method returns with no output, no log
        // record and no registration, so no successors are generated from this node.
        if (StrUtil.isEmpty(topVar) || StrUtil.isEmpty(belowVar)) {
            return;
        }

        nodeVarMap.put(getId(), getName());

        //非语句部分走外部的模板，每个节点要处理异常情况
        appendNodeBegin(stringBuffer, linePrefix);
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

        //对齐两个表的字段
        stringBuffer.append(linePrefix + "\t>__topTable=" + topVar + ".derive()\n");
        stringBuffer.append(linePrefix + "\t>__belowTable=" + belowVar + ".derive()\n");
        // Example: columns a,b and b,c give __allnames a,b,c; altering both tables to that list
        // lines their rows up column for column.
        stringBuffer.append(linePrefix + "\t>__allnames=__topTable.fname() & __belowTable.fname()\n");
        // eval is needed because the column list is only known when the script runs.
        stringBuffer.append(linePrefix + "\t>eval(\"__topTable.alter(\"+__allnames.concat(\",\")+\")\")\n");
        stringBuffer.append(linePrefix + "\t>eval(\"__belowTable.alter(\"+__allnames.concat(\",\")+\")\")\n");

        // unionType is compared ignoring case.
        if ("unionall".equalsIgnoreCase(getUnionType())) {
            stringBuffer.append(linePrefix + "\t>" + getName() + "=__topTable | __belowTable\n");//上下表操作将两个表按照列名对齐，合并时，如果列名不同将自动为合并后的记录添加列名并用null填补该 列的值
        } else if ("union".equalsIgnoreCase(getUnionType())) {
            stringBuffer.append(linePrefix + "\t>" + getName() + "=__topTable & __belowTable\n");//上下表操作将两个表按照列名对齐，合并时，如果列名不同将自动为合并后的记录添加列名并用null填补该 列的值
            // group@1 over every column keeps one row per distinct combination of values.
            stringBuffer.append(linePrefix + "\t>" + getName() + "=eval(\"" + getName() + ".group@1(\"+__allnames.concat(\",\")+\")\")\n");
        } else {
            //差异无法使用SPL的 轮巡，用json比对的方式处理
            stringBuffer.append(linePrefix + "\t>__t1=[]\n");
            // Each row is turned into a JSON string, so the set operations below compare whole
            // rows by value; insert(0, ...) appends at the end of the list.
            stringBuffer.append(linePrefix + "\t>__topTable.run(__t1.insert(0,json(~)))\n");
            stringBuffer.append(linePrefix + "\t>__topTable=null\n");//__t1和__topTable都会占用内存
            stringBuffer.append(linePrefix + "\t>__t2=[]\n");
            stringBuffer.append(linePrefix + "\t>__belowTable.run(__t2.insert(0,json(~)))\n");
            stringBuffer.append(linePrefix + "\t>__belowTable=null\n");

            if ("intersect".equalsIgnoreCase(getUnionType())) {
                stringBuffer.append(linePrefix + "\t>__jsonTable=__t1 ^ __t2\n");
            } else if ("except".equalsIgnoreCase(getUnionType())) {
                // The doubled backslash in Java emits a single backslash, the SPL difference
                // operator.
                stringBuffer.append(linePrefix + "\t>__jsonTable=__t1 \\ __t2\n");
            } else if ("exceptall".equalsIgnoreCase(getUnionType())) {
                stringBuffer.append(linePrefix + "\t>__jsonTable=[__t1,__t2].xunion()\n");
            }

            // The kept JSON strings are joined into one JSON array text and parsed back into a
            // table under this node's name.
            stringBuffer.append(linePrefix + "\t>" + getName() + "=json(concat(\"[\",__jsonTable.concat(\",\"),\"]\"))\n");
        }

        // Every temporary is nulled, whichever branch ran, so none is left holding a table or
        // list.
        stringBuffer.append(linePrefix + "\t>__t1=null\t>__t2=null\t>__jsonTable=null\n");
        stringBuffer.append(linePrefix + "\t>__topTable=null\t>__belowTable=null\t>__allnames=null\n");

        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        //顺利执行完继续执行后继节点
        excNextNode(nodeVarMap, transition, getId(), linePrefix, stringBuffer);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewLimit, StringBuffer stringBuffer) {
        List<Node> nodes = TransitionUtil.getIncomeNodes(transition, getId());

        String topVar = null;
        String belowVar = null;
        for (Node node : nodes) {
            // Input ids are matched here ignoring case, while getSpl looks them up as exact
            // nodeVarMap keys.
            if (node.getId().equalsIgnoreCase(topTable)) {
                topVar = node.getName();
            }

            if (node.getId().equalsIgnoreCase(belowTable)) {
                belowVar = node.getName();
            }

            List<Metadata> metadata = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(obj -> {
                return obj.getName();
            }).collect(Collectors.joining(",")) + ")" + "\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
        }

        // Without both inputs the preview returns an empty script.
        if (StrUtil.isEmpty(topVar) || StrUtil.isEmpty(belowVar)) {
            return "";
        }

        //对齐两个表的字段后按合并方式处理，与执行脚本一致
        stringBuffer.append(">__allnames=" + topVar + ".fname() & " + belowVar + ".fname()" + "\n");
        stringBuffer.append(">eval(\"" + topVar + ".alter(\"+__allnames.concat(\",\")+\")\")\n");
        stringBuffer.append(">eval(\"" + belowVar + ".alter(\"+__allnames.concat(\",\")+\")\")\n");

        if ("union".equalsIgnoreCase(getUnionType())) {
            stringBuffer.append(">" + getName() + "=" + topVar + " & " + belowVar + "\n");
            stringBuffer.append(">" + getName() + "=eval(\"" + getName() + ".group@1(\"+__allnames.concat(\",\")+\")\")\n");
        } else if (StrUtil.equalsAnyIgnoreCase(getUnionType(), "intersect", "except", "exceptall")) {
            stringBuffer.append(">__t1=[]\n>" + topVar + ".run(__t1.insert(0,json(~)))\n");
            stringBuffer.append(">__t2=[]\n>" + belowVar + ".run(__t2.insert(0,json(~)))\n");
            if ("intersect".equalsIgnoreCase(getUnionType())) {
                stringBuffer.append(">__jsonTable=__t1 ^ __t2\n");
            } else if ("except".equalsIgnoreCase(getUnionType())) {
                stringBuffer.append(">__jsonTable=__t1 \\ __t2\n");
            } else {
                stringBuffer.append(">__jsonTable=[__t1,__t2].xunion()\n");
            }
            stringBuffer.append(">" + getName() + "=json(concat(\"[\",__jsonTable.concat(\",\"),\"]\"))\n");
        } else {
            stringBuffer.append(">" + getName() + "=" + topVar + " | " + belowVar + "\n");
        }
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }

    public String getTopTable() {
        return topTable;
    }

    public String getBelowTable() {
        return belowTable;
    }

    public String getUnionType() {
        return unionType;
    }

    public void setTopTable(final String topTable) {
        this.topTable = topTable;
    }

    public void setBelowTable(final String belowTable) {
        this.belowTable = belowTable;
    }

    public void setUnionType(final String unionType) {
        this.unionType = unionType;
    }
}

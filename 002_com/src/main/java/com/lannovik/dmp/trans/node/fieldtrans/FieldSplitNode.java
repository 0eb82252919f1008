/*
 * Turns one field-split step of a transition graph into script text. getSpl first checks the
 * source field, the separator and the first new field name. It then appends lines that copy the
 * first incoming node's table, add the new columns and fill them from the split parts, and passes
 * on to the following nodes through excNextNode. getPreviewSpl rebuilds each incoming table from
 * its metadata and sample rows, and returns a copy of the first one with the new columns added.
 */
package com.lannovik.dmp.trans.node.fieldtrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 字段拆分
 */
public class FieldSplitNode extends Node {

    // 需要拆分的字段名称
    private String valueField;
    // 分隔符
    private String separator;

    /**
     * Target column names in order: entry i (0-based) receives split part i+1. Only the first
     * entry's name is checked, so a blank name further down the list is written into the script as
     * it is.
     */
    private List<Field> newFields = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String prefix, StringBuffer spl) {
        // This is true only when the list is non-empty and its first name is non-empty. An empty
        // list stops before get(0) is reached.
        final boolean existNewField = newFields.size() > 0 && StrUtil.isNotEmpty(newFields.get(0).getName());

        List<Edge> edges = transition.getEdgeList();
        List<String> nodeIds = TransitionUtil.getIncomeNodeIds(edges, this.getId());

        // Each failed check writes one failure row to __logData and returns. It does so before
        // this node registers its name or calls excNextNode, so no script is generated for the
        // nodes after it.
        if(StrUtil.isBlank(valueField)){
            spl.append(prefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"拆分字段为空\")\n");
            return;
        }
        if(StrUtil.isBlank(separator)){
            spl.append(prefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"分隔符为空\")\n");
            return;
        }
        if(!existNewField){
            spl.append(prefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"新的字段为空\")\n");
            return;
        }

        // Only the variable of the first incoming node is used. With no incoming edge, get(0)
        // throws.
        String var = nodeVarMap.get(nodeIds.get(0));
        // 为本节点的输出结果，即"$temp.mount_ip.format()"中的$temp.mount_ip
        nodeVarMap.put(this.getId(), this.getName());

        appendNodeBegin(spl, prefix);
        // This is read after appendNodeBegin, so the cell name is taken from text that already
        // includes the begin block. appendNodeEnd then receives it.
        String tryCell = TransitionUtil.getCellName(spl.toString());
        spl.append(prefix + "\t>" + this.getName() + "=" + var + "\n");
        spl.append(prefix + "\t>" + this.getName() + ".alter(" + newFields.stream().map(m -> m.getName()).collect(Collectors.joining(",")) + ")\n");
        // Take valueField v, separator "," and new fields a,b. The line becomes
        // .(__splitValues=string(v).split(","),if(count(__splitValues)<1,,~.a=__splitValues(1)),if(count(__splitValues)<2,,~.b=__splitValues(2))).
        // Each assignment sits in the third argument of a count check on its 1-based position.
        spl.append(prefix + "\t>" + this.getName() + ".(__splitValues=string(" + valueField + ").split(\"" + TransitionUtil.escapeSplString(separator) + "\"),");
        for (int i = 0; i < newFields.size(); i++) {
            Field newField = newFields.get(i);
            spl.append("if(count(__splitValues)<" + (i + 1) + ",,~." + newField.getName() + "=__splitValues(" + (i + 1) + "))");
            if(i < newFields.size() - 1){
                spl.append(",");
            }
        }
        spl.append(")\n");
        spl.append(prefix + "\t>__splitValues=null\n");
        appendNodeEnd(spl, prefix, tryCell, transition.getNodeDataLimit(), transition.getLogDataLimit());

        // This runs only after this node's name is in nodeVarMap, so the following nodes take it
        // as their input variable.
        excNextNode(nodeVarMap, transition, this.getId(), prefix, spl);
    }

    @Override
    public String getPreviewSpl(Transition transition, int outputNum, StringBuffer spl) {
        final boolean existNewField = newFields.size() > 0 && StrUtil.isNotEmpty(newFields.get(0).getName());

        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        // All four conditions must hold. Otherwise an empty string is returned and spl keeps
        // whatever it held.
        if(incomeNodes.size() != 0 && !StrUtil.isBlank(valueField) && !StrUtil.isBlank(separator) && existNewField){
            for (Node incomeNode : incomeNodes) {
                List<Metadata> nodeMetas = incomeNode.getMetadata();
                spl.append(">" + incomeNode.getName() + "=create(" + nodeMetas.stream().map(m->m.getName()).collect(Collectors.joining(",")) + ")\n");
                spl.append(TransitionUtil.getInsertDataSpl(nodeMetas,incomeNode.getName()));
            }
            // Only the first incoming table becomes this node's output. The preview adds the new
            // columns with alter but emits no split expression.
            String incomeVar = incomeNodes.get(0).getName();
            spl.append(">" + this.getName() + "=" + incomeVar + "\n");
            spl.append((">" + this.getName() + ".alter(" + newFields.stream().map(m -> m.getName()).collect(Collectors.joining(",")) + ")\n"));
            spl.append("return " + this.getName());
            return spl.toString();
        }
        return "";
    }

    public String getValueField() {
        return valueField;
    }

    public String getSeparator() {
        return separator;
    }

    public List<Field> getNewFields() {
        return newFields;
    }

    public void setValueField(final String valueField) {
        this.valueField = valueField;
    }

    public void setSeparator(final String separator) {
        this.separator = separator;
    }

    public void setNewFields(final List<Field> newFields) {
        this.newFields = newFields;
    }

    @Data
    public static class Field{
        private String name;   // 新的字段名
    }

}

/*
 * Splits one field of each incoming row into several rows by writing SPL script text into a shared
 * StringBuffer. getSpl checks the settings and, on bad input, writes only a failure entry to
 * __logData. Otherwise it maps this node's id to its name in nodeVarMap, copies the first incoming
 * table, adds the output columns and emits a per-row split loop between appendNodeBegin and
 * appendNodeEnd, then passes control to excNextNode. getPreviewSpl rebuilds the incoming tables
 * from metadata and returns a script that copies the first one and adds the same columns.
 */
package com.lannovik.dmp.trans.node.fieldtrans;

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
 * 拆分一行数据为多行
 */
@Getter
@Setter
public class SplitToRecordNode extends Node {
    //拆分的字段
    private String valueField;
    //将拆分后的结果写入哪个字段，默认为拆分字段
    private String targetField;
    //拆分用的分隔符
    private String separator;
    //是否是正则表达式
    private boolean regExp = false;
    //是否需要行号
    private boolean hasRowNo = false;
    //行号写入到哪个字段
    private String rowNoField;

    /**
     * Checks run in order, and only the first failing one is logged. A failed check returns before
     * excNextNode, so no script is emitted for the nodes that follow this one.
     */
    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString,
                       StringBuffer stringBuffer) {
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());

        //配置验证
        if (StrUtil.isBlank(valueField)) {
            stringBuffer.append(indentString + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType()
                    + "\",\"失败\",null,null,\"拆分字段为空\")\n");
            return;
        }

        if (StrUtil.isBlank(separator)) {
            stringBuffer.append(indentString + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType()
                    + "\",\"失败\",null,null,\"分隔符为空\")\n");
            return;
        }
        if (hasRowNo && StrUtil.isBlank(rowNoField)) {
            stringBuffer.append(indentString + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType()
                    + "\",\"失败\",null,null,\"需要行号字段，且行号字段名为空\")\n");

            return;
        }

        // Only columns the incoming table lacks go to alter. A blank targetField sends results
        // back into valueField, so nothing is added for it, while an explicit targetField and the
        // row number field become new columns. The default is stored in the field itself, not in a
        // local.
        List<String> newFields = new ArrayList<>();
        if (StrUtil.isBlank(targetField)) {
            targetField = valueField;
        } else {
            newFields.add(targetField);
        }
        if (hasRowNo) {
            newFields.add(rowNoField);
        }

        // Only the first incoming node is read as input, and its variable must already be in
        // nodeVarMap. The entry added next lets later nodes find this table by name.
        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
        // 记录节点id与变量名的映射
        nodeVarMap.put(getId(), getName());

        appendNodeBegin(stringBuffer, indentString);

        //获取当前单元格名
        String tryCell = TransitionUtil.getCellName(stringBuffer.toString());

        //节点名赋值
        stringBuffer.append(indentString + "\t>" + getName() + "=" + tableVar + "\n");

        String regOptStr = "";
        // @r is added to split only when regExp is set, so the separator is taken as a regular
        // expression.
        if (regExp) {
            regOptStr = "@r";
        }
        stringBuffer.append(indentString + "\t>" + getName() + ".alter("
                + newFields.stream().collect(Collectors.joining(","))
                + ")\n");
        //每行数据根据分割符，拆分为多行
        stringBuffer.append(
                indentString + "\t>" + getName() + ".(__row=~,__rowNo=0,__splitValue=" + valueField + ".split" + regOptStr
                        + "(\"" + TransitionUtil.escapeSplString(separator) + "\"),"
                        + "__splitValue.(__value=~,__rowNo=__rowNo+1,if(__rowNo==1,(");
        // The loop keeps the current record in __row and splits valueField by the escaped
        // separator. The first piece is written back into that record, and each later piece goes
        // into a new record built from __row's values and taken at position count(). For "a,b,c"
        // with ",", the source row gets "a" with row number 1, and new records get "b" (2) and "c"
        // (3).
        if (hasRowNo) {
            stringBuffer.append("__row." + rowNoField + "=__rowNo,");
        }
        stringBuffer.append("__row." + targetField + "=__value),"
                + "(__newRow=" + getName() + ".record(__row.array())(" + getName() + ".count()),");
        if (hasRowNo) {
            stringBuffer.append("__newRow." + rowNoField + "=__rowNo,");
        }
        stringBuffer.append("__newRow." + targetField + "=__value))))\n");

        //删除中间变量，节省内存
        stringBuffer.append(indentString + "\t>__splitValue=null\t>__row=null\t>__rowNo=null\t>__value=null\t>__newRow=null"
                + "\n");

        // Closes the block opened above using the cell name read after appendNodeBegin and the
        // transition's data and log limits.
        appendNodeEnd(stringBuffer, indentString, tryCell, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, this.getId(), indentString, stringBuffer);
    }

    /**
     * Returns an empty string when there is no input or when any check that getSpl makes fails.
     */
    @Override
    public String getPreviewSpl(Transition transition, int limitSize, StringBuffer stringBuffer) {
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (incomeNodes.size() == 0) {
            return "";
        }

        //配置验证
        if (StrUtil.isBlank(valueField)) {
            //返回一个空字符串
            return "";
        }

        if (StrUtil.isBlank(separator)) {
            //返回一个空字符串
            return "";
        }
        if (hasRowNo && StrUtil.isBlank(rowNoField)) {
            //返回一个空字符串
            return "";
        }

        for (Node node : incomeNodes) {
            //创建输入节点的表
            List<Metadata> metadata = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map((obj) -> obj.getName()).collect(
                    Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
        }
        String incomeVar = incomeNodes.get(0).getName();

        List<String> newFields = new ArrayList<>();
        if (StrUtil.isBlank(targetField)) {
            targetField = valueField;
        } else {
            newFields.add(targetField);
        }
        if (hasRowNo) {
            newFields.add(rowNoField);
        }
        // The returned script copies the first input and adds the new columns; the split loop from
        // getSpl is not part of it.
        stringBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        stringBuffer.append(">" + getName() + ".alter("
                + newFields.stream().collect(Collectors.joining(","))
                + ")\n");

        stringBuffer.append("return " + getName());

        return stringBuffer.toString();
    }

    @Data
    public static class Field {
        private String name;
    }
}

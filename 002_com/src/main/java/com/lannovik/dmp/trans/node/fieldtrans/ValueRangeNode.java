/*
 * Builds the SPL lines for a node that maps a field to a label by testing it against ranges in
 * order. getSpl writes a nested if(between...) chain between appendNodeBegin and appendNodeEnd,
 * records the node name as its table variable in nodeVarMap and passes on through excNextNode.
 * getPreviewSpl rebuilds the incoming tables and returns a script that just copies the first. Both
 * methods fill a blank targetField from valueField on the object itself.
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
 * 根据范围转换值节点转换成SPL脚本
 *
 */
@Getter
@Setter
public class ValueRangeNode extends Node {
    /**
     * 值字段
     */
    private String valueField;
    /**
     * 保存字段，如不指定，则为值字段
     */
    private String targetField;
    /**
     * 默认值，如不指定则为原值
     */
    private String defaultValue;
    /**
     * 是否包括起始值
     */
    private boolean containBegin = false;
    /**
     * 是否包含结束值
     */
    private boolean containEnd = false;

    /**
     * 值范围
     */
    private List<RangeValue> rangeValues = new ArrayList<>();


    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String previousLinePrefix, StringBuffer stringBuffer) {
        if (StrUtil.isBlank(targetField)) {
            targetField = valueField;
        }
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
        // Only the first incoming edge counts. On a bad configuration, one row with status "失败"
        // goes into __logData and the method returns before excNextNode, so no successors are
        // generated from here.
        if (StrUtil.isBlank(valueField) || incomeNodeIds.size() == 0 || StrUtil.isEmpty(incomeNodeIds.get(0)) || rangeValues.size() == 0) {
            stringBuffer.append(previousLinePrefix + ">__logData.insert(0,"
                    + "\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"配置错误\")\n");
            return;
        }
        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
        nodeVarMap.put(getId(), getName());
        appendNodeBegin(stringBuffer, previousLinePrefix);
        // Read right after appendNodeBegin, so it names the cell that call wrote; appendNodeEnd
        // needs it to close the block.
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
        stringBuffer.append(previousLinePrefix + "\t>" + getName() + "=" + tableVar + "\n");
        // One option letter is added per excluded bound: both bounds included gives "between",
        // neither gives "between@le", only the begin excluded gives "between@l", and only the end
        // excluded gives "between@e".
        String betweenExp = "between";
        if (!containBegin || !containEnd) {
            betweenExp += "@";
            if (!containBegin) {
                betweenExp += "l";
            }
            if (!containEnd) {
                betweenExp += "e";
            }
        }
        stringBuffer.append(previousLinePrefix + "\t>" + getName() + ".run(");
        // Each range opens an if whose else branch is the next range, so the first match wins.
        // Take ranges 0:10 to low and 10:20 to high, no default, field age, and both bounds
        // excluded: the result is
        // run(if(between@le(age,0:10),"low",if(between@le(age,10:20),"high",age)):age).
        for (RangeValue rangeValue : rangeValues) {
            stringBuffer.append("if(" + betweenExp + "(" + valueField + "," + rangeValue.getBeginValue() + ":" + rangeValue.getEndValue() + "),\"" + TransitionUtil.escapeSplString(rangeValue.getTargetValue()) + "\",");
        }
        if (StrUtil.isBlank(defaultValue)) {
            stringBuffer.append(valueField);
        } else {
            stringBuffer.append("\"" + TransitionUtil.escapeSplString(defaultValue) + "\"");
        }
        // One closing parenthesis per if opened above; the final one after the target field closes
        // run.
        for (RangeValue rangeValue : rangeValues) {
            stringBuffer.append(")");
        }
        stringBuffer.append(":" + targetField + ")\n");
        appendNodeEnd(stringBuffer, previousLinePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, getId(), previousLinePrefix, stringBuffer);

    }


    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        if (StrUtil.isBlank(targetField)) {
            targetField = valueField;
        }
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (StrUtil.isBlank(valueField) || incomeNodes.size() == 0 || StrUtil.isEmpty(incomeNodes.get(0).getId()) || rangeValues.size() == 0) {
            return "";
        }
        // Preview rebuilds every incoming table from its metadata but copies only the first, and
        // the range mapping is not applied.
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

    @Data
    public static class RangeValue {
        /**
         * 开始值
         */
        private String beginValue;
        /**
         * 结束值
         */
        private String endValue;
        /**
         * 目标值
         */
        private String targetValue;
    }
}

/*
 * Generates script text that copies the first upstream dataset and rewrites one field by mapping
 * listed source values to target values, with a fallback default. The mappings become a case
 * expression over the field's string form. With no usable mapping, the field is set to the default
 * or copied from itself. getSpl registers this node's name in nodeVarMap and passes control on
 * through excNextNode; getPreviewSpl only rebuilds and copies the upstream sample data.
 */
package com.lannovik.dmp.trans.node.fieldtrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ValueMappingNode extends Node {

    // 需要转换的字段
    private String valueField;
    // 目标字段
    private String targetField;
    // 默认值
    private String defaultValue;
    // 映射关系
    private List<MapValue> mapValues = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString, StringBuffer spl) {
        if(StrUtil.isBlank(targetField)){
            targetField = valueField;
        }

        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());
        // Besides a missing field or upstream node, a mapping that would change nothing (same
        // field, no mappings, no default) is logged as a configuration error.
        if(StrUtil.isBlank(valueField) || incomeNodeIds.size() == 0 || StrUtil.isEmpty(incomeNodeIds.get(0)) || (valueField.equalsIgnoreCase(targetField) && mapValues.size() == 0 && StrUtil.isBlank(defaultValue))){
            spl.append(indentString + ">__logData.insert(0,"+ "\"" + this.getId() + "\""+ "," + "\"" + this.getName() + "\"" + "," +"\"" + this.getType() + "\"" + "," + "\"失败\"" +  "," + "null,null," + "\"配置错误\"" + ")" + "\n");
            return;
        }

        String incomeNodeVarName = nodeVarMap.get(incomeNodeIds.get(0));
        // 待执行节点的变量名
        nodeVarMap.put(this.getId(), this.getName());

        appendNodeBegin(spl, indentString);

        String cellName = TransitionUtil.getCellName(spl.toString());
        spl.append(indentString + "\t" + ">" + this.getName() + "=" + incomeNodeVarName + "\n");
        spl.append(indentString + "\t" + ">" + this.getName() + ".run(");
        // The stored default is replaced by the result of getRealStrExp. The checks below treat a
        // blank result or an empty quoted literal as no default.
        defaultValue = TransitionUtil.getRealStrExp(defaultValue, "string");
        // Only the first mapping is checked for a blank source or target. Later entries are
        // emitted as-is, and a null becomes "null" through toStringLiteral.
        if (mapValues.size() > 0 && StrUtil.isNotBlank(mapValues.get(0).getSourceValue()) && StrUtil.isNotBlank(mapValues.get(0).getTargetValue())) {
            // Example: field sex, mappings 1 to M and 2 to F, no default and target gender give
            // run(case(string(sex),"1":"M","2":"F";sex):gender).
            spl.append("case" + "(" + "string(" + valueField + ")");
            for (MapValue mapValue : mapValues) {
                spl.append("," + toStringLiteral(mapValue.getSourceValue()) + ":" + toStringLiteral(mapValue.getTargetValue()));
            }
            if (StrUtil.isBlank(defaultValue) || "\"\"".equals(defaultValue)) {
                // With no default, the field itself is the fallback after the semicolon.
                spl.append(";" + valueField);
            } else {
                spl.append(";" + defaultValue);
            }
            spl.append(")");
        } else {
            // With no usable mapping, the target gets the default, or a copy of the source field
            // when there is none.
            if (StrUtil.isBlank(defaultValue) || "\"\"".equals(defaultValue)) {
                spl.append(valueField);
            } else {
                spl.append(defaultValue);
            }
        }
        spl.append(":" + targetField + ")" + "\n");
        appendNodeEnd(spl, indentString, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, this.getId(), indentString, spl);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewSize, StringBuffer spl) {
        if(StrUtil.isBlank(targetField)){
            targetField = valueField;
        }

        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        // Same checks as getSpl, but it returns an empty string instead of logging.
        if(StrUtil.isBlank(valueField) || incomeNodes.size() == 0 || StrUtil.isEmpty(incomeNodes.get(0).getId()) || (valueField.equalsIgnoreCase(targetField) && mapValues.size() == 0 && StrUtil.isBlank(defaultValue))) {
            return "";
        }

        for (Node inNode : incomeNodes) {
            List<Metadata> metadataList = inNode.getMetadata();
            spl.append(">" + inNode.getName() + "=" + "create" + "(" + metadataList.stream().map(metadata -> metadata.getName()).collect(Collectors.joining(",")) + ")\n");
            spl.append(TransitionUtil.getInsertDataSpl(metadataList, inNode.getName()));
        }
        String incomeNodeVarName = incomeNodes.get(0).getName();
        spl.append(">" + this.getName() + "=" + incomeNodeVarName + "\n");
        // The preview omits the mapping step and returns the copied data.
        spl.append("return " + this.getName());
        return spl.toString();
    }

    /**
     * Escapes backslashes before quotes so the added escapes are not doubled.
     */
    private static String toStringLiteral(String value) {
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * One source-to-target pair, placed after the string(field) selector in the emitted case
     * expression.
     */
    @Data
    public static class MapValue {
        private String sourceValue;
        private String targetValue;
    }
}

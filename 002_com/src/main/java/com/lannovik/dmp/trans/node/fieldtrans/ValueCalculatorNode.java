/*
 * Generates script text for a node that copies the first upstream dataset and recomputes a list of
 * fields. Each field comes from a calculator expression, optionally rounded and cast to a type.
 * Each CalculatorConfig becomes one "expression : field" item, and all items go into a single run
 * call preceded by an alter call naming the same fields. getSpl wraps this in node begin/end
 * markers, registers this node's name in nodeVarMap and hands control to excNextNode.
 * getPreviewSpl emits the same alter and run lines after rebuilding upstream sample data, then
 * returns the result. The per-field logic is duplicated in both methods, so a change must be made
 * in both.
 */
package com.lannovik.dmp.trans.node.fieldtrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.enums.CalculatorEnum;
import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 值计算器节点
 */
@Getter
@Setter
public class ValueCalculatorNode extends Node {
    /**
     * List order sets the order of fields in the alter list and of items in the run call.
     */
    private List<CalculatorConfig> calculatorConfigs = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString, StringBuffer spl) {
        List<Edge> edgeList = transition.getEdgeList();
        // Unlike the other field nodes, there is no configuration check. At least one incoming
        // edge is required, since get(0) on an empty list throws.
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());
        // The upstream node must already have put its variable name into nodeVarMap; otherwise
        // null is written into the copy line.
        String incomeNodeVarName = nodeVarMap.get(incomeNodeIds.get(0));
        // 待执行节点的变量名
        nodeVarMap.put(this.getId(), this.getName());

        appendNodeBegin(spl, indentString);

        String cellName = TransitionUtil.getCellName(spl.toString());
        spl.append(indentString + "\t" + ">" + this.getName() + "=" + incomeNodeVarName + "\n");
        // With no configs only the copy line is emitted, so the node passes its data through
        // unchanged.
        if (calculatorConfigs.size() > 0) {
            // The alter line lists every target field joined by commas, for example alter(a,b) for
            // configs on a and b.
            spl.append(indentString + "\t" + ">" + this.getName() + ".alter(" + calculatorConfigs.stream().map(calculatorConfig -> calculatorConfig.getValueField()).collect(Collectors.joining(",")) + ")" + "\n");
            spl.append(indentString + "\t" + ">" + this.getName() + ".run(");
            for (int i = 0; i < calculatorConfigs.size(); i++) {
                CalculatorConfig calculatorConfig = calculatorConfigs.get(i);
                String valueField = calculatorConfig.getValueField();
                String calculator = calculatorConfig.getCalculator();
                String argA = calculatorConfig.getArgA();
                String argB = calculatorConfig.getArgB();
                String argC = calculatorConfig.getArgC();
                String accuracy = calculatorConfig.getAccuracy();
                String dataType = calculatorConfig.getDataType();

                // valueOf throws IllegalArgumentException for a name that is not an enum constant
                // and NullPointerException for null, which aborts generation.
                CalculatorEnum calculatorEnum = CalculatorEnum.valueOf(calculator);
                String value = calculatorEnum.convert(argA, argB, argC);

                // For example, accuracy "2" turns expression X into round(X,2).
                if (StrUtil.isNotBlank(accuracy)) {
                    // 保留小数位精度
                    value = "round(" + value + "," + accuracy + ")";
                }


                // The type check is case-insensitive; a blank or unrecognised type leaves the
                // expression uncast.
                if ("date".equalsIgnoreCase(dataType)) {
                    spl.append("date" + "(" + value + ")");
                } else if ("time".equalsIgnoreCase(dataType)) {
                    spl.append("time" + "(" + value + ")");
                } else if ("datetime".equalsIgnoreCase(dataType)) {
                    spl.append("datetime" + "(" + value + ")");
                } else if ("string".equalsIgnoreCase(dataType)) {
                    spl.append("string" + "(" + value + ")");
                } else if ("number".equalsIgnoreCase(dataType)) {
                    spl.append("number" + "(" + value + ")");
                } else if ("int".equalsIgnoreCase(dataType)) {
                    spl.append("int" + "(" + value + ")");
                } else if ("long".equalsIgnoreCase(dataType)) {
                    spl.append("long" + "(" + value + ")");
                } else if ("float".equalsIgnoreCase(dataType)) {
                    spl.append("float" + "(" + value + ")");
                } else if ("decimal".equalsIgnoreCase(dataType)) {
                    spl.append("decimal" + "(" + value + ")");
                } else {
                    spl.append(value);
                }

                // Example with configs (a, accuracy 2, type int) and (b, no accuracy, no type):
                // run(int(round(X,2)) : a,Y : b), where X and Y are what convert returns.
                spl.append(" : " + valueField);

                // A comma goes only between items, not after the last one.
                if (i < calculatorConfigs.size() - 1) {
                    spl.append(",");
                }
            }
            spl.append(")" + "\n");
        }
        // Runs whether or not any configs exist, closing the block opened by appendNodeBegin.
        appendNodeEnd(spl, indentString, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, this.getId(), indentString, spl);
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewSize, StringBuffer spl) {
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        // Returns an empty preview when there is no upstream node, a case getSpl does not check.
        if (incomeNodes.size() == 0) {
            return "";
        }
        // Every upstream node is rebuilt, but only the first one is copied into this node.
        for (Node inNode : incomeNodes) {
            List<Metadata> metadataList = inNode.getMetadata();
            spl.append(">" + inNode.getName() + "=" + "create" + "(" + metadataList.stream().map(metadata -> metadata.getName()).collect(Collectors.joining(",")) + ")\n");
            spl.append(TransitionUtil.getInsertDataSpl(metadataList, inNode.getName()));
        }
        String incomeNodeVarName = incomeNodes.get(0).getName();
        spl.append(">" + this.getName() + "=" + incomeNodeVarName + "\n");
        if (calculatorConfigs.size() > 0) {
            spl.append(">" + this.getName() + ".alter(" + calculatorConfigs.stream().map(calculatorConfig -> calculatorConfig.getValueField()).collect(Collectors.joining(",")) + ")" + "\n");
            // Builds the same items as getSpl, without indentation.
            spl.append(">" + this.getName() + ".run(");
            for (int i = 0; i < calculatorConfigs.size(); i++) {
                CalculatorConfig calculatorConfig = calculatorConfigs.get(i);
                String valueField = calculatorConfig.getValueField();
                String calculator = calculatorConfig.getCalculator();
                String argA = calculatorConfig.getArgA();
                String argB = calculatorConfig.getArgB();
                String argC = calculatorConfig.getArgC();
                String accuracy = calculatorConfig.getAccuracy();
                String dataType = calculatorConfig.getDataType();

                CalculatorEnum calculatorEnum = CalculatorEnum.valueOf(calculator);
                String value = calculatorEnum.convert(argA, argB, argC);

                if (StrUtil.isNotBlank(accuracy)) {
                    // 保留小数位精度
                    value = "round(" + value + "," + accuracy + ")";
                }


                if ("date".equalsIgnoreCase(dataType)) {
                    spl.append("date" + "(" + value + ")");
                } else if ("time".equalsIgnoreCase(dataType)) {
                    spl.append("time" + "(" + value + ")");
                } else if ("datetime".equalsIgnoreCase(dataType)) {
                    spl.append("datetime" + "(" + value + ")");
                } else if ("string".equalsIgnoreCase(dataType)) {
                    spl.append("string" + "(" + value + ")");
                } else if ("number".equalsIgnoreCase(dataType)) {
                    spl.append("number" + "(" + value + ")");
                } else if ("int".equalsIgnoreCase(dataType)) {
                    spl.append("int" + "(" + value + ")");
                } else if ("long".equalsIgnoreCase(dataType)) {
                    spl.append("long" + "(" + value + ")");
                } else if ("float".equalsIgnoreCase(dataType)) {
                    spl.append("float" + "(" + value + ")");
                } else if ("decimal".equalsIgnoreCase(dataType)) {
                    spl.append("decimal" + "(" + value + ")");
                } else {
                    spl.append(value);
                }

                spl.append(" : " + valueField);

                if (i < calculatorConfigs.size() - 1) {
                    spl.append(",");
                }
            }
            spl.append(")" + "\n");
        }
        spl.append("return " + this.getName());
        return spl.toString();
    }

    /**
     * Holds one field's computation: the target field, the CalculatorEnum constant name, up to
     * three arguments passed to convert, an optional cast type and an optional decimal count for
     * round. Lombok generates value-based equals and hashCode over all seven fields.
     */
    @EqualsAndHashCode
    @ToString
    @Getter
    @Setter
    public static class CalculatorConfig {
        private String valueField;
        /**
         * Must match a CalculatorEnum constant name exactly, since valueOf is case-sensitive.
         */
        private String calculator;
        private String argA;
        private String argB;
        private String argC;
        private String dataType;
        /**
         * Inserted as-is as the second round argument, for example "2".
         */
        private String accuracy;
    }
}

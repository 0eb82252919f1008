/*
 * Builds the script text for a branching node. getSpl first binds this node's name to the first
 * upstream node's variable and records that name in nodeVarMap, which every node in the transition
 * shares. It then writes an if / else if chain with one branch per configured target, placing each
 * target node's own script under its branch one tab deeper, and closes with an else branch for the
 * default node. getConditionExp turns each condition into a numeric or string comparison, judged
 * from the input table's metadata or the transition parameter's type. getPreviewSpl rebuilds the
 * incoming tables from their metadata and returns this node's variable.
 */
package com.lannovik.dmp.trans.node.flow;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.enums.SPLParamDataTypeEnum;
import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SwitchCaseNode extends Node {
    /**
     * Id of the node whose script goes under the final else; it is only looked up when the first
     * switch config is usable.
     */
    private String defaultNodeId;
    private List<SwitchConfig> switchConfigs = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        // Only the first config is checked. It needs a non-empty target id and either a condition
        // or a non-blank extra expression, otherwise nothing beyond the alias line is written.
        boolean hasSwitchConfig = switchConfigs.size() > 0 && StrUtil.isNotEmpty(switchConfigs.get(0).getTargetNodeId())
                && (switchConfigs.get(0).getConditions().size() > 0 || StrUtil.isNotBlank(switchConfigs.get(0).getAndConditionExp()));
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
        // Only the first incoming node is used for the alias, e.g. upstream variable T1 and node
        // name sw give ">sw=T1".
        if (incomeNodeIds.size() > 0) {
            nodeVarMap.put(getId(), getName());
            String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
            stringBuffer.append(linePrefix + ">" + getName() + "=" + tableVar + "\n");
        }
        List<Transition.Param> paramList = transition.getParamList();
        if (hasSwitchConfig) {
            // Metadata type strings that count as numeric. List.contains matches them exactly,
            // including case.
            List<String> numberTypes = Arrays.asList("int", "long", "float", "decimal", "number");
            for (int i = 0; i < switchConfigs.size(); i++) {
                SwitchConfig switchConfig = switchConfigs.get(i);
                String targetNodeId = switchConfig.getTargetNodeId();
                // Configs with a blank target are skipped. The keyword depends on the index, so
                // only index 0 opens the chain with "if".
                if (StrUtil.isBlank(targetNodeId)) {
                    continue;
                }
                List<Condition> conditions = switchConfig.getConditions();
                String andConditionExp = switchConfig.getAndConditionExp();
                if (i == 0) {
                    stringBuffer.append(linePrefix + "if ");
                } else {
                    stringBuffer.append(linePrefix + "else if ");
                }
                List<String> conditionExps = new ArrayList<>();
                for (Condition condition : conditions) {
                    // "inputData" conditions read a column of this node's table, and any other
                    // type reads a transition parameter by name.
                    if ("inputData".equalsIgnoreCase(condition.getType())) {
                        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
                        // With no input table, "true" completes the open if line and a throw is
                        // written in its body. The method then returns, so later configs and the
                        // else branch are not written.
                        if (incomeNodes.size() < 1) {
                            stringBuffer.append("true\n");
                            throwException(stringBuffer, linePrefix + "\t", "输入序表不存在");
                            return;
                        }
                        List<Metadata> metadataList = incomeNodes.get(0).getMetadata();
                        boolean isNumber = false;
                        // A column is numeric if any metadata entry whose name matches
                        // case-insensitively has a numeric type.
                        for (Metadata metadata : metadataList) {
                            if (metadata.getName().equalsIgnoreCase(condition.getName())
                                    && numberTypes.contains(metadata.getType())) {
                                isNumber = true;
                            }
                        }
                        String name = "";
                        // fun picks the column expression: "none" gives sw.col, "concat" gives
                        // sw.(col).concat(","), and any other value, e.g. "sum", gives
                        // sw.sum(col).
                        if ("none".equalsIgnoreCase(condition.getFun())) {
                            name = getName() + "." + condition.getName();
                        } else if ("concat".equalsIgnoreCase(condition.getFun())) {
                            name = getName() + ".(" + condition.getName() + ").concat(\",\")";
                        } else {
                            name = getName() + "." + condition.getFun() + "(" + condition.getName() + ")";
                        }
                        conditionExps.add(getConditionExp(name, condition.getOperator(), condition.getValue(), isNumber));
                    } else {
                        // Parameter conditions use the bare parameter name and are numeric only
                        // when its data type is NUMBER.
                        boolean isNumber = false;
                        for (Transition.Param param : paramList) {
                            if (param.getName().equalsIgnoreCase(condition.getName()) && param.getDataType() == SPLParamDataTypeEnum.NUMBER) {
                                isNumber = true;
                            }
                        }
                        conditionExps.add(getConditionExp(condition.getName(), condition.getOperator(), condition.getValue(), isNumber));
                    }
                }
                // Condition expressions are joined with &&, e.g. "(sw.age > 18) &&
                // (string(sw.city) == \"x\")".
                stringBuffer.append(conditionExps.stream().collect(Collectors.joining(" && ")));
                if (StrUtil.isNotBlank(andConditionExp)) {
                    // The extra expression gets a leading " && " only when the first condition has
                    // a non-empty name. Otherwise it is appended as the whole test.
                    if (conditions.size() > 0 && StrUtil.isNotEmpty(conditions.get(0).getName())) {
                        stringBuffer.append(" && " + andConditionExp);
                    } else {
                        stringBuffer.append(andConditionExp);
                    }
                }
                stringBuffer.append("\n");
                // The target writes its own script one tab deeper into the same buffer, with the
                // same nodeVarMap, so its variables become visible to later nodes.
                Node targetNode = TransitionUtil.getNodeById(transition.getNodeList(), switchConfig.getTargetNodeId());
                targetNode.getSpl(nodeVarMap, transition, linePrefix + "\t", stringBuffer);
            }
            stringBuffer.append("\n");
            // The default node always gets the else branch, even when every earlier config was
            // skipped.
            stringBuffer.append(linePrefix + "else\n");
            Node targetNode = TransitionUtil.getNodeById(transition.getNodeList(), getDefaultNodeId());
            targetNode.getSpl(nodeVarMap, transition, linePrefix + "\t", stringBuffer);
        }
    }

    /**
     * Returns "" for an unknown operator, or for a blank value on a numeric field with an operator
     * other than is_null/is_not_null. Numeric compares insert the value raw, while string compares
     * wrap the name in string() and quote the value. Example: ("sw.age", "greater", "18", true)
     * gives "(sw.age > 18)", and with false gives "(string(sw.age) > \"18\")".
     */
    public String getConditionExp(String name, String operator, String value, boolean isNumber) {
        String conditionExp = "";
        // Non-numeric fields always pass this test. Numeric ones pass when a value is given or the
        // operator is a null check.
        if (StrUtil.isNotBlank(value) || (StrUtil.isBlank(value) && !isNumber ) || operator.equalsIgnoreCase("is_null") || operator.equalsIgnoreCase("is_not_null")) {
            if ("equal".equalsIgnoreCase(operator)) {
                if (isNumber) {
                    conditionExp = "(" + name + " == " + value + ")";
                } else {
                    conditionExp = "(string(" + name + ") == \"" + value + "\")";
                }
            } else if ("not_equal".equalsIgnoreCase(operator)) {
                if (isNumber) {
                    conditionExp = "(" + name + " != " + value + ")";
                } else {
                    conditionExp = "(string(" + name + ") != \"" + value + "\")";
                }
            } else if ("greater".equalsIgnoreCase(operator)) {
                if (isNumber) {
                    conditionExp = "(" + name + " > " + value + ")";
                } else {
                    conditionExp = "(string(" + name + ") > \"" + value + "\")";
                }
            } else if ("greater_or_equal".equalsIgnoreCase(operator)) {
                if (isNumber) {
                    conditionExp = "(" + name + " >= " + value + ")";
                } else {
                    conditionExp = "(string(" + name + ") >= \"" + value + "\")";
                }
            } else if ("less".equalsIgnoreCase(operator)) {
                if (isNumber) {
                    conditionExp = "(" + name + " < " + value + ")";
                } else {
                    conditionExp = "(string(" + name + ") < \"" + value + "\")";
                }
            } else if ("less_or_equal".equalsIgnoreCase(operator)) {
                if (isNumber) {
                    conditionExp = "(" + name + " <= " + value + ")";
                } else {
                    conditionExp = "(string(" + name + ") <= \"" + value + "\")";
                }
            } else if ("start_with".equalsIgnoreCase(operator)) {
                // Pattern operators always compare as strings, using like with * wildcards
                // whatever isNumber says. For example, start_with "ab" becomes
                // like(string(name),"ab*"), and each negated form adds a leading !.
                conditionExp = "(like(string(" + name + "),\"" + value + "*\"))";
            } else if ("not_start_with".equalsIgnoreCase(operator)) {
                conditionExp = "!(like(string(" + name + "),\"" + value + "*\"))";
            } else if ("end_with".equalsIgnoreCase(operator)) {
                conditionExp = "(like(string(" + name + "),\"*" + value + "\"))";
            } else if ("not_end_with".equalsIgnoreCase(operator)) {
                conditionExp = "!(like(string(" + name + "),\"*" + value + "\"))";
            } else if ("have".equalsIgnoreCase(operator)) {
                conditionExp = "(like(string(" + name + "),\"*" + value + "*\"))";
            } else if ("havent".equalsIgnoreCase(operator)) {
                conditionExp = "!(like(string(" + name + "),\"*" + value + "*\"))";
            } else if ("is_null".equalsIgnoreCase(operator)) {
                conditionExp = "(" + name + " == null)";
            } else if ("is_not_null".equalsIgnoreCase(operator)) {
                conditionExp = "(" + name + " != null)";
            }
        }
        return conditionExp;
    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node node : incomeNodes) {
            List<Metadata> metadata = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(o -> o.getName()).collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
        }
        String incomeVar = incomeNodes.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }

    public String getDefaultNodeId() {
        return defaultNodeId;
    }

    public List<SwitchConfig> getSwitchConfigs() {
        return switchConfigs;
    }

    public void setDefaultNodeId(final String defaultNodeId) {
        this.defaultNodeId = defaultNodeId;
    }

    public void setSwitchConfigs(final List<SwitchConfig> switchConfigs) {
        this.switchConfigs = switchConfigs;
    }

    /**
     * One branch of the chain: the target node to run and the conditions guarding it. name is not
     * read by this class.
     */
    @Data
    public static class SwitchConfig {
        private String name;
        private String targetNodeId;
        private List<Condition> conditions = new ArrayList<>();
        private String andConditionExp;
    }

    /**
     * One comparison. type chooses a column or a parameter, fun wraps input columns, operator is
     * one of the names handled in getConditionExp, and value is inserted into the script text as
     * given.
     */
    @Data
    public static class Condition {
        private String type;
        private String fun;
        private String name;
        private String operator;
        private String value;
    }
}

/*
 * Generates SPL that assigns transition parameters from a node's configured expressions, and a
 * matching preview script. With an upstream node, the node variable is assigned the predecessor's
 * variable and inputData configs read fields from it; with none, the node builds a name/value
 * table and records each constant assignment in it. Each config's name must match a transition
 * parameter, whose data type supplies the lower-cased conversion function wrapped around the
 * value. Generation sits between appendNodeBegin and appendNodeEnd.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Getter
@Setter
public class SetVariableNode extends Node {

    /**
     * 变量赋值配置
     */
    private List<VariableConfig> variableConfigs = new ArrayList<>();


    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {

        appendNodeBegin(stringBuffer, linePrefix);

        // Captured right after appendNodeBegin, this cell name is handed to appendNodeEnd at the
        // end.
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
        List<Edge> edgeList = transition.getEdgeList();
        String tableVar = null;

        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());
        // The node is registered before any config is checked, so it stays in nodeVarMap even when
        // generation stops early.
        nodeVarMap.put(this.getId(), this.getName());
        if (incomeNodeIds.size() > 0) {
            //找出前置节点，以第一个前置节点为表对象
            tableVar = nodeVarMap.get(incomeNodeIds.get(0));
            //输入表对象变量赋值给当前节点名变量

            stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + tableVar + "\n");
        } else {
            //创建序表节点
            stringBuffer.append(linePrefix + "\t>" + this.getName() + "=create(name,value)\n");
        }

        List<Transition.Param> paramList = transition.getParamList();
        for (VariableConfig variableConfig : variableConfigs) {
            SPLParamDataTypeEnum dataType = null;
            // The lookup has no break, so with duplicate parameter names the last match decides
            // the data type.
            for (Transition.Param param : paramList) {
                if (param.getName().equals(variableConfig.getName())) {
                    dataType = param.getDataType();
                }
            }
            //如果参数内未找到此变量，抛出异常
            if (dataType == null) {
                // Returning here skips appendNodeEnd and excNextNode, so no successor script is
                // generated after an unknown name.
                throwException(stringBuffer, linePrefix + "\t", "变量名称在参数列表中不存在");
                return;
            }

            String valueExp = "";
            //如果是字段值
            if ("inputData".equalsIgnoreCase(variableConfig.getType())) {
                // A field-based config cannot work without an upstream table, and it stops
                // generation the same way.
                if (StrUtil.isBlank(tableVar)) {
                    throwException(stringBuffer, linePrefix + "\t", "输入序表不存在");
                    return;
                }
                // With tableVar T: fun none and a blank exp gives T, none with exp amount gives
                // T.amount, concat gives T.(amount).concat(","), and any other fun such as sum
                // gives T.sum(amount).
                if ("none".equalsIgnoreCase(variableConfig.getFun())) {
                    if (StrUtil.isBlank(variableConfig.getExp())) {
                        valueExp = tableVar;
                    } else {
                        valueExp = tableVar + "." + variableConfig.getExp();
                    }

                } else if ("concat".equalsIgnoreCase(variableConfig.getFun())) {
                    valueExp = tableVar + ".(" + variableConfig.getExp() + ").concat(\",\")";
                } else {
                    valueExp = tableVar + "." + variableConfig.getFun() + "(" + variableConfig.getExp() + ")";
                }
                stringBuffer.append(linePrefix + "\t>" + variableConfig.getName() + "=" + dataType.name().toLowerCase() + "(" + valueExp + ")\n");
            } else {
                // A constant config's exp is emitted verbatim, and it is also inserted as a
                // name/value row, as text, only when the node built its own table.
                valueExp = variableConfig.getExp();
                stringBuffer.append(linePrefix + "\t>" + variableConfig.getName() + "=" + dataType.name().toLowerCase() + "(" + valueExp + ")\n");
                if (StrUtil.isBlank(tableVar)) {
                    stringBuffer.append(linePrefix + "\t>" + this.getName() + ".insert(0,\"" + variableConfig.getName() + "\",string(" + variableConfig.getName() + "))\n");
                }
            }
        }
        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        // Successors get the unchanged linePrefix, so they follow this node rather than nesting
        // inside it.
        excNextNode(nodeVarMap, transition, this.getId(), linePrefix, stringBuffer);
    }


    /**
     * 获取预览脚本
     *
     * @param transition   转换模型
     * @param limit        节点数据条数
     * @param stringBuffer 字符缓冲对象
     */
    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        List<Transition.Param> paramList = transition.getParamList();
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        // With an upstream node the preview only shows the predecessor's rebuilt data under this
        // node's name; the variable configs are not evaluated.
        if (incomeNodes.size() > 0) {
            //节点插入前置节点数据
            for (Node node : incomeNodes) {
                //元数据
                List<Metadata> metadata = node.getMetadata();
                //创建序表
                stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(obj -> obj.getName()).collect(Collectors.joining(",")) + ")\n");
                //插入数据
                stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
            }
            //赋值给当前节点
            String incomeVar = incomeNodes.get(0).getName();
            stringBuffer.append(">" + this.getName() + "=" + incomeVar + "\n");
        } else {
            //创建序表节点
            stringBuffer.append(">" + this.getName() + "=create(name,value)\n");

            // Without input, each constant config adds a name/value row; an unknown parameter or
            // an inputData config empties the whole preview.
            for (VariableConfig variableConfig : variableConfigs) {
                SPLParamDataTypeEnum dataType = null;
                for (Transition.Param param : paramList) {
                    if (param.getName().equals(variableConfig.getName())) {
                        dataType = param.getDataType();
                    }
                }
                //如果参数内未找到此变量，返回空脚本
                if (dataType == null) {
                    return "";
                }
                //如果是字段值
                if ("inputData".equalsIgnoreCase(variableConfig.getType())) {
                    return "";
                } else {
                    stringBuffer.append(">" + variableConfig.getName() + "=" + dataType.name().toLowerCase() + "(" + variableConfig.getExp() + ")\n");
                    stringBuffer.append(">" + this.getName() + ".insert(0,\"" + variableConfig.getName() + "\",string(" + variableConfig.getName() + "))\n");
                }
            }

        }
        // Ends the script by returning the node table, and the whole buffer text goes back to the
        // caller.
        stringBuffer.append("return " + this.getName());
        return stringBuffer.toString();
    }

    /**
     * A config with type inputData reads a field of the upstream table through fun and exp; any
     * other type treats exp as a constant expression.
     */
    @Data
    @EqualsAndHashCode
    @ToString
    public class VariableConfig {
        /**
         * 变量名称
         */
        private String name;
        /**
         * inputData字段 value 固定值
         */
        private String type;
        /**
         * 字段操作
         */
        private String fun;
        /**
         * 字段名或表达式或固定值
         */
        private String exp;
    }
}

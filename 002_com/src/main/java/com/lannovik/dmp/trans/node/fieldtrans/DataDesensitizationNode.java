/*
 * Writes script that masks field values of the upstream table row by row, one statement per entry
 * in dataDesensitizationConfigs. Each entry keeps a number of characters on the left and right and
 * fills the middle with a replacement character. Optional begin and end strings move those limits,
 * and the phone, idcard and email types replace all of these settings with fixed values. Unlike
 * the birthday node, no field settings are checked up front: a config with a blank value field or
 * replace character emits no statement. The preview marks each target field as a string in the
 * upstream metadata.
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
 * 数据转换 数据脱敏节点类
 */
public class DataDesensitizationNode extends Node {

    /**
     * 脱敏配置
     */
    private List<DataDesensitizationConfig> dataDesensitizationConfigs = new ArrayList<>();

    /**
     * Requires at least one incoming edge; only the first upstream variable is used.
     */
    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString, StringBuffer splBuffer) {
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());
        // 上游节点的spl变量名
        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));

        // 注册变量
        nodeVarMap.put(this.getId(), this.getName());

        this.appendNodeBegin(splBuffer, indentString);
        String tryBlock = TransitionUtil.getCellName(splBuffer.toString());
        splBuffer.append(indentString + "\t>" + getName() + "=" + tableVar + "\n");

        // Configs are emitted in list order as separate statements. A later config that reads a
        // field written by an earlier one sees the masked value.
        for (int i = 0; i < dataDesensitizationConfigs.size(); i++) {
            DataDesensitizationConfig dataDesensitizationConfig = dataDesensitizationConfigs.get(i);
            // 值字段
            String valueField = dataDesensitizationConfig.getValueField();
            // 目标字段
            String targetField = dataDesensitizationConfig.getTargetField();
            // A blank target field means the value field is masked in place.
            if (StrUtil.isBlank(targetField)) {
                targetField = valueField;
            }
            // 起始字符串
            String beginChar = dataDesensitizationConfig.getBeginChar();
            // 结束字符串
            String endChar = dataDesensitizationConfig.getEndChar();
            // 左边字符个数
            int leftLen = dataDesensitizationConfig.getLeftLen();
            // 右边字符个数
            int rightLen = dataDesensitizationConfig.getRightLen();
            // 替换字符
            String replaceChar = dataDesensitizationConfig.getReplaceChar();
            // 类型（phone、idcard、email 使用预设规则，其余使用配置值）
            String type = dataDesensitizationConfig.getType();

            // Phone and idcard keep 3 left and 4 right characters. For example, an 11-character
            // value gets 11-3-4=4 stars in the middle.
            if ("phone".equalsIgnoreCase(type) || "idcard".equalsIgnoreCase(type)) {
                beginChar = "";
                endChar = "";
                leftLen = 3;
                rightLen = 4;
                replaceChar = "*";
            } else if ("email".equalsIgnoreCase(type)) {
                beginChar = "";
                endChar = "@";
                leftLen = 1;
                rightLen = 0;
                replaceChar = "*";
            }
            // A config with a blank value field or replace character is skipped entirely.
            if (!StrUtil.isBlank(valueField) && !StrUtil.isBlank(replaceChar)) {
                splBuffer.append(indentString + "\t>" + getName() + ".(__value=string(~." + valueField + ")");
                // 如果有beginChar，leftLen就要加上beginChar末尾的位置
                if (StrUtil.isNotBlank(beginChar)) {
                    String begin = TransitionUtil.escapeSplString(beginChar);
                    // When beginChar is found, the kept left part runs to its last character plus
                    // leftLen. With "-" at position 4 and leftLen 2, this keeps 4+0+2=6
                    // characters. The raw length is used here, while the escaped text goes into
                    // the literal.
                    splBuffer.append(",__leftLen=if(pos(__value,\"" + begin + "\")==null," + leftLen + ",pos(__value,\"" + begin + "\")+" + (beginChar.length() - 1 + leftLen) + ")");
                } else {
                    splBuffer.append(",__leftLen=" + leftLen);
                }
                // 如果有endChar，rightLen就要从endChar开始算
                if (StrUtil.isNotBlank(endChar)) {
                    String end = TransitionUtil.escapeSplString(endChar);
                    // When endChar is found, the kept right part starts at it and includes
                    // rightLen characters before it; if it is not found, plain rightLen applies.
                    splBuffer.append(",__rightLen=if(pos(__value,\"" + end + "\")==null," + rightLen + ",len(__value)-pos(__value,\"" + end + "\")+1+" + rightLen + ")");
                } else {
                    splBuffer.append(",__rightLen=" + rightLen);
                }
                // Masking happens only when the kept parts are shorter than the value. For
                // example, a 5-character value with 3+4 is copied unchanged.
                splBuffer.append(",~." + targetField + "=if(__leftLen+__rightLen < len(__value),left(__value,__leftLen) / fill(\""
                        + TransitionUtil.escapeSplString(replaceChar) + "\",len(__value)-__leftLen-__rightLen) / right(__value,__rightLen),__value))\n");
            }
        }

        // 组件结束拼接
        this.appendNodeEnd(splBuffer, indentString, tryBlock, transition.getNodeDataLimit(), transition.getLogDataLimit());

        //执行下一个节点
        excNextNode(nodeVarMap, transition, this.getId(), indentString, splBuffer);
    }

    /**
     * Every config's target field is retyped to string on the upstream nodes' shared Metadata
     * objects.
     */
    @Override
    public String getPreviewSpl(Transition transition, int outputNum, StringBuffer splBuffer) {
        // 取上游节点
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node incomeNode : incomeNodes) {
            // 加载上游meta data，并修改对应的字段类型
            List<Metadata> metadatas = incomeNode.getMetadata();
            for (Metadata metadata : metadatas) {
                for (int i = 0; i < dataDesensitizationConfigs.size(); i++) {
                    DataDesensitizationConfig dataDesensitizationConfig = dataDesensitizationConfigs.get(i);
                    // 值字段
                    String valueField = dataDesensitizationConfig.getValueField();
                    // 目标字段
                    String targetField = dataDesensitizationConfig.getTargetField();
                    if (StrUtil.isBlank(targetField)) {
                        targetField = valueField;
                    }
                    if (metadata.getName().equalsIgnoreCase(targetField)) {
                        metadata.setType("string");
                    }
                }
            }
            // 创建节点的meta data表
            splBuffer.append(">" + incomeNode.getName() + "=create("
                    + metadatas.stream().map(obj -> obj.getName()).collect(Collectors.joining(",")) + ")\n");
            // 插入节点的预览数据
            splBuffer.append(TransitionUtil.getInsertDataSpl(metadatas, incomeNode.getName()));
        }
        // 创建当前节点的变量
        String incomeVar = incomeNodes.get(0).getName();
        // As in the other field nodes, the preview returns the first upstream table under this
        // node's name.
        splBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        splBuffer.append("return " + getName());
        return splBuffer.toString();
    }

    /**
     * @return dataDesensitizationConfigs
     */
    public List<DataDesensitizationConfig> getDataDesensitizationConfigs() {
        return this.dataDesensitizationConfigs;
    }

    public void setDataDesensitizationConfigs(final List<DataDesensitizationConfig> dataDesensitizationConfigs) {
        this.dataDesensitizationConfigs = dataDesensitizationConfigs;
    }

    @Data
    public static class DataDesensitizationConfig {
        /**
         * 值字段
         */
        private String valueField;
        /**
         * 目标字段
         */
        private String targetField;
        /**
         * 脱敏类型
         */
        private String type;
        /**
         * 起始字符串
         */
        private String beginChar;
        /**
         * 结束字符串
         */
        private String endChar;
        /**
         * 左边保留长度
         */
        private int leftLen = 0;
        /**
         * 右边保留长度
         */
        private int rightLen = 0;
        /**
         * 替换字符
         */
        private String replaceChar = "*";
    }
}

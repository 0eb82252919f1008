/*
 * Writes script that copies the upstream table into this node's variable and fills the target
 * field with a birthday computed by getBirthdayByIDCardNo from the ID number field. Before
 * anything is registered, both field settings are checked. If either is blank, the node writes one
 * failure log row and returns, so neither its variable nor any downstream node's script is
 * emitted. The preview builds tables from upstream metadata with the target field typed as date.
 */
package com.lannovik.dmp.trans.node.fieldtrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 数据转换 出生日期身份证号转换节点类
 */
public class BirthdayIdcardnoNode extends Node {

    /**
     * 转换结果字段id
     */
    private String targetField;

    /**
     * 身份证号字段id
     */
    private String idcardnoField = "";

    /**
     * Requires at least one incoming edge, because incomeNodeIds.get(0) is read; only the first
     * upstream variable is used.
     */
    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString, StringBuffer splBuffer) {
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());
        // 上游节点的spl变量名
        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));

        // The checks come before nodeVarMap.put and excNextNode, so a failing node leaves no
        // variable behind and stops its branch.
        if (StrUtil.isBlank(this.targetField)) {
            splBuffer.append(indentString + ">__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType()
                    + "\",\"失败\",null,null,\"目标字段为空\")\n");
            return;
        }
        if (StrUtil.isBlank(this.idcardnoField)) {
            splBuffer.append(indentString + ">__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType()
                    + "\",\"失败\",null,null,\"身份证号字段为空\")\n");
            return;
        }
        // 注册变量
        nodeVarMap.put(this.getId(), this.getName());

        this.appendNodeBegin(splBuffer, indentString);
        // Taken right after appendNodeBegin, so the cell name computed from the buffer refers to
        // the try line that appendNodeEnd later reads.
        String tryBlock = TransitionUtil.getCellName(splBuffer.toString());
        // The body starts by making this node's variable point to the upstream table, and the next
        // line adds the target field to it.
        splBuffer.append(indentString + "\t>" + getName() + "=" + tableVar + "\n");
        // 【getBirthdayByIDCardNo(IDCardNo)】函数实现出生日期身份证号转换
        splBuffer.append(indentString + "\t>" + getName() + ".run(getBirthdayByIDCardNo(~." + idcardnoField + "):" + targetField + ")\n");
        // 组件结束拼接
        this.appendNodeEnd(splBuffer, indentString, tryBlock, transition.getNodeDataLimit(), transition.getLogDataLimit());

        //执行下一个节点
        excNextNode(nodeVarMap, transition, this.getId(), indentString, splBuffer);
    }

    /**
     * Changes the type of matching fields directly on the upstream nodes' Metadata objects, so the
     * change stays on those nodes after the call.
     */
    @Override
    public String getPreviewSpl(Transition transition, int outputNum, StringBuffer splBuffer) {
        // 取上游节点
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        // With no upstream node, nothing is appended and an empty string is returned.
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node incomeNode : incomeNodes) {
            // 加载上游meta data，并修改对应的字段类型
            List<Metadata> metadatas = incomeNode.getMetadata();
            for (Metadata metadata : metadatas) {
                // Field names match ignoring case; a null targetField matches nothing.
                if (metadata.getName().equalsIgnoreCase(targetField)) {
                    metadata.setType("date");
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
        // The preview variable is the first upstream table under this node's name, and that table
        // is what gets returned.
        splBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        splBuffer.append("return " + getName());
        return splBuffer.toString();
    }

    /**
     * @return targetField
     */
    public String getTargetField() {
        return this.targetField;
    }

    /**
     * @return idcardnoField
     */
    public String getIdcardnoField() {
        return this.idcardnoField;
    }

    public void setTargetField(final String targetField) {
        this.targetField = targetField;
    }

    public void setIdcardnoField(final String idcardnoField) {
        this.idcardnoField = idcardnoField;
    }
}

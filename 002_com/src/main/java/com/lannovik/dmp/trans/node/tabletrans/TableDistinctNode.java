/*
 * Emits script that groups the first input by the expressions in groupFields and stores the result
 * under this node's name. The script sits between appendNodeBegin and appendNodeEnd, and
 * excNextNode continues the chain. groupType picks the option suffix on group. getPreviewSpl does
 * not replay the grouping: it returns the first rebuilt input as it is.
 */
package com.lannovik.dmp.trans.node.tabletrans;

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

@Getter
@Setter
public class TableDistinctNode extends Node {

    private String groupType="sortGroup";

    /**
     * Each expression is written verbatim, in list order, as one argument of group.
     */
    private List<GroupField> groupFields=new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String lastRowPrefix, StringBuffer stringBuffer) {

        List<Edge> edgeList=transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
        // One message covers three cases: no input, an empty first input id, or no group fields.
        // Unlike the other failures, this log row passes null for the count and the time.
        if (incomeNodeIds.size()==0 || StrUtil.isEmpty(incomeNodeIds.get(0)) || groupFields.size()==0)
        {
            stringBuffer.append(lastRowPrefix + ">__logData.insert(0,\""+getId()+"\",\""+getName()+"\",\""+getType()+"\",\"失败\",null,null,\"分组字段为空\")\n");
            return;
        }
        String dsVar = nodeVarMap.get(incomeNodeIds.get(0));
        nodeVarMap.put(getId(),getName());
        appendNodeBegin(stringBuffer,lastRowPrefix);
        // cellName depends on what appendNodeBegin has just written, so the call order must be
        // kept.
        String cellName=TransitionUtil.getCellName(stringBuffer.toString());
        //设置分组排序选项
        String option="";
        if ("onlyGroup".equals(groupType))
            option="@o1";
        else if ("sortGroupUnsort".equals(groupType))
            option="@u1";
        else
            option="@1";
        stringBuffer.append(lastRowPrefix + "\t>"+getName()+"="+dsVar+".group"+option+"(");
        // With expressions [dept, year] and the default groupType, the line reads
        // .group@1(dept,year).
        for (int i=0;i<groupFields.size();i++){
            GroupField groupField=groupFields.get(i);
            stringBuffer.append(groupField.getExpression());
            if (i<groupFields.size()-1)
                stringBuffer.append(",");
        }
        stringBuffer.append(")\n");
        appendNodeEnd(stringBuffer,lastRowPrefix,cellName,transition.getNodeDataLimit(),transition.getLogDataLimit());
        //执行下一个节点或返回目标表ds
        excNextNode(nodeVarMap,transition,getId(),lastRowPrefix, stringBuffer);
    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        List<Node> nodeList = TransitionUtil.getIncomeNodes(transition, getId());
        if (nodeList.size()==0 || groupFields.size()==0) return "";
        for (Node node:nodeList){
            List<Metadata> metadataList = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create("
                    + metadataList.stream().map(m -> m.getName()).collect(Collectors.joining(","))
                    + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadataList,node.getName()));
        }
        String incomeTableName = nodeList.get(0).getName();
        // The preview returns the input table's own name and never assigns this node's variable.
        stringBuffer.append("return " + incomeTableName + "\n");
        return stringBuffer.toString();
    }

    @Data
    public static class GroupField{
        private String expression;
    }
}

/*
 * Emits script lines that turn the first incoming cursor into a table variable named after this
 * node, log the result and hand control to the next node. getSpl reads the input's variable from
 * nodeVarMap and registers this node's name under its id. It can emit a skip, then emits one fetch
 * form chosen by fetchType. The two loop forms open a for block and indent everything after it, so
 * the log insert and all script that excNextNode emits run once per fetched batch. getPreviewSpl
 * does not fetch; it rebuilds the inputs from their metadata instead.
 */
package com.lannovik.dmp.trans.node.tabletrans;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Getter
@Setter
public class CursorToTableNode extends Node {

    //fetchType:fetch方式，用于处理海量数据(all:使用all全量获取，topN:获取前N条数据，forCount:多次fetch逐条处理，forValue:多次fetch按值分组处理)
    private String fetchType="all";
    //skipNumber:跳过游标中的的数据行数
    private int skipNumber=0;
    //fetchNumber:fetch行数
    private int fetchNumber=1000;
    //fetchField:fetch字段
    private String fetchField="";

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String lastRowPrefix, StringBuffer stringBuffer) {
        List<Edge> edgeList=transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
        // Without an incoming edge, a failure row is logged and this node's id is never put into
        // nodeVarMap. excNextNode is not reached, so nothing downstream of this node is emitted.
        if (incomeNodeIds.isEmpty())
        {
            stringBuffer.append(lastRowPrefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",0,0,\"无任何输入游标节点\")\n");
            return;
        }
        String dsVar = nodeVarMap.get(incomeNodeIds.get(0));
        // Registering before any script is emitted lets excNextNode and later nodes resolve this
        // node's id to its variable name.
        nodeVarMap.put(getId(),getName());
        int limit=transition.getNodeDataLimit();
        // The skip line comes before the fetch, so with skipNumber 100 and topN 1000 the fetch
        // starts after the first 100 cursor rows.
        if (skipNumber>0)
            stringBuffer.append(lastRowPrefix + ">"+dsVar+".skip("+skipNumber+")\n");
        switch (fetchType)
        {
            case "all":
                //.fetch()使用all全量获取
                stringBuffer.append(lastRowPrefix + ">"+getName()+"="+dsVar+".fetch()\n");
                break;
            case "topN":
                //.fetch@x(N):获取N条数据
                stringBuffer.append(lastRowPrefix + ">"+getName()+"="+dsVar+".fetch@x("+fetchNumber+")\n");
                break;
            case "forCount":
                //for.fetch(N)：多次fetch逐条处理
                stringBuffer.append(lastRowPrefix + "for ("+getName()+"="+dsVar+".fetch("+fetchNumber+")) != null\n");
                // The extra tab puts the log insert and all downstream script inside the loop
                // body. The prefix is only a local copy, so the caller's indentation is unchanged.
                lastRowPrefix+="\t";
                break;
            case "forValue":
                //for.fetch(;字段):多次fetch按值分组处理
                stringBuffer.append(lastRowPrefix + "for ("+getName()+"="+dsVar+".fetch(;"+fetchField+")) != null\n");
                lastRowPrefix+="\t";
                break;
            default:
                //.fetch()使用all全量获取
                stringBuffer.append(lastRowPrefix + ">"+getName()+"="+dsVar+".fetch()\n");
                break;
        }
        //判断日志的条数是否到达限定的日志条数
        //数据缓存至节点中
        if (limit<1){
            stringBuffer.append(lastRowPrefix + "\tif __logData.count() < "+transition.getLogDataLimit()+"\n");
            stringBuffer.append(lastRowPrefix + "\t\t>__logData.insert(0,\""+getId()+"\",\""+getName()+"\",\""+getType()+"\",\"完成\","+getName()+".count(),interval@ms(__beginExecuteTime,now()),\"\")\n");
        }else{
            stringBuffer.append(lastRowPrefix + "\tif __logData.count() < "+transition.getLogDataLimit()+"\n");
            stringBuffer.append(lastRowPrefix + "\t\t>__logData.insert(0,\""+getId()+"\",\""+getName()+"\",\""+getType()+"\",\"完成\","+getName()+".count(),interval@ms(__beginExecuteTime,now()),\"\",json(if("+getName()+".count()>"+limit+","+getName()+".m(1:"+limit+"),"+getName()+")))\n");
        }

        //执行下一个节点或返回目标表ds
        excNextNode(nodeVarMap,transition,getId(),lastRowPrefix, stringBuffer);
    }

    /**
     * The preview rebuilds each input from its metadata and returns the first one unchanged. Skip
     * and fetch options are not applied here, and without an incoming node the preview is "".
     */
    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {

        List<Node> nodeList = TransitionUtil.getIncomeNodes(transition, getId());
        if (nodeList.isEmpty()) return "";
        // Every incoming node is rebuilt, even though only the first is assigned to this node
        // below.
        for (Node node:nodeList){
            List<Metadata> metadataList = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create("
                    + metadataList.stream().map(m -> m.getName()).collect(Collectors.joining(","))
                    + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadataList,node.getName()));
        }
        String incomeTableName = nodeList.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + incomeTableName + "\n");
        stringBuffer.append("return "+ getName());
        return stringBuffer.toString();
    }
}

/*
 * Emits script that builds this node's table from the first input's variable with derive, logs
 * completion with the row count and elapsed milliseconds, and then passes control to excNextNode.
 * The node registers its name under its id in nodeVarMap before emitting anything, so downstream
 * nodes can reference it. It writes its log line itself at the same indentation as the derive.
 * getPreviewSpl rebuilds the inputs from metadata and does not call derive.
 */
package com.lannovik.dmp.trans.node.tabletrans;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TableCloneNode extends Node {
    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String lastRowPrefix, StringBuffer stringBuffer) {
        List<Edge> edgeList=transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
        // Without an input, a failure row is logged, no variable is registered and no downstream
        // script is emitted.
        if (incomeNodeIds.isEmpty())
        {
            stringBuffer.append(lastRowPrefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",0,0,\"无任何输入游标节点\")\n");
            return;
        }
        String dsVar = nodeVarMap.get(incomeNodeIds.get(0));
        nodeVarMap.put(getId(),getName());
        int limit=transition.getNodeDataLimit();
        //.derive()复制输入表
        stringBuffer.append(lastRowPrefix + ">"+getName()+"="+dsVar+".derive()\n");
        //判断日志的条数是否到达限定的日志条数
        //数据缓存至节点中
        if (limit<1){
            // When the node data limit is below 1, no data sample is logged. With limit 10 and 25
            // rows, only rows 1 to 10 are stored as JSON.
            stringBuffer.append(lastRowPrefix + ">__logData.insert(0,\""+getId()+"\",\""+getName()+"\",\""+getType()+"\",\"完成\","+getName()+".count(),interval@ms(__beginExecuteTime,now()),\"\")\n");
        }else{
            stringBuffer.append(lastRowPrefix + ">__logData.insert(0,\""+getId()+"\",\""+getName()+"\",\""+getType()+"\",\"完成\","+getName()+".count(),interval@ms(__beginExecuteTime,now()),\"\",json(if("+getName()+".count()>"+limit+","+getName()+".m(1:"+limit+"),"+getName()+")))\n");
        }
        //执行下一个节点或返回目标表ds
        excNextNode(nodeVarMap,transition,getId(),lastRowPrefix, stringBuffer);
    }

    /**
     * The preview returns the first rebuilt input as it is; derive is not replayed. Without an
     * incoming node the preview is "".
     */
    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {

        List<Node> nodeList = TransitionUtil.getIncomeNodes(transition, getId());
        if (nodeList.isEmpty()) return "";
        // Every incoming node is rebuilt, though only the first is assigned below.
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

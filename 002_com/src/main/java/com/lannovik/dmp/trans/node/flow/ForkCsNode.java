/*
 * Turns a multi-cursor fork node into SPL: the first upstream node's variable is opened as a
 * multi-path cursor with cursorCount paths, then forked, and the fork body binds the fork cell to
 * the node's name. Successors are generated one tab deeper, inside the fork, after the node
 * registers its name in nodeVarMap. Its preview simply rebuilds the upstream tables.
 */
package com.lannovik.dmp.trans.node.flow;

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
public class ForkCsNode extends Node {

    /**
     * 多路游标路数
     */
    private String cursorCount;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        List<Edge> edgeList = transition.getEdgeList();

        //从输入游标中获取
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
        if (incomeNodeIds.size() > 0) {
            //找出前置节点，以第一个前置节点为表对象
            String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
            //生成游标
            stringBuffer.append(linePrefix + "=" + tableVar + ".cursor@m(" + this.getCursorCount() + ")\n");
            // The cursor line has no variable name, so the fork line reaches it through the cell
            // name read from the buffer here.
            String mCursorCellName = TransitionUtil.getCellName(stringBuffer.toString());
            stringBuffer.append(linePrefix + "fork " + mCursorCellName + "\n");
            // getCellName reads the buffer again after the fork line, giving the cell that the
            // body assigns to the node.
            String forkCellName = TransitionUtil.getCellName(stringBuffer.toString());
            //游标赋值给当前节点名变量
            stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + forkCellName + "\n");
            //添加节点日志
            stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\")\n");
        } else {
            // No input emits an exception line, yet registration and successor generation still
            // follow.
            throwException(stringBuffer, linePrefix, "输入游标不存在。");
        }

        nodeVarMap.put(this.getId(), this.getName());

        excNextNode(nodeVarMap, transition, this.getId(), linePrefix + "\t", stringBuffer);

    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());

        // Unlike the other flow nodes here, preview needs no mode setting; one upstream node is
        // enough.
        if (incomeNodes.size() == 0) {
            return "";
        }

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
        // Only the first upstream table becomes the node's preview result.
        stringBuffer.append(">" + this.getName() + "=" + incomeVar + "\n");
        stringBuffer.append("return " + this.getName());
        return stringBuffer.toString();
    }
}

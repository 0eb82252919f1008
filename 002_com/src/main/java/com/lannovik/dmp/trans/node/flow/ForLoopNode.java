/*
 * Turns a loop node of a transition graph into SPL loop script appended to a shared buffer, and
 * builds a standalone preview script. In inputData mode the loop runs over the first upstream
 * node's variable, taken from nodeVarMap; otherwise it runs over forNumber as written. Body lines
 * carry one more tab than linePrefix, and excNextNode gets that prefix, so successors are
 * generated inside the loop.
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
public class ForLoopNode extends Node {

    /**
     * for类型 inputData从输入序表中获取 number:动态指定
     */
    private String forType;
    /**
     * for循环次数
     */
    private String forNumber;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        List<Edge> edgeList = transition.getEdgeList();
        int limit = transition.getNodeDataLimit();

        if ("inputData".equalsIgnoreCase(getForType())) {
            //从输入序表中获取
            List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
            if (incomeNodeIds.size() > 0) {
                //找出前置节点，以第一个前置节点为表对象
                String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
                // The predecessor must already have registered its variable in nodeVarMap; only
                // the first incoming edge counts.
                stringBuffer.append(linePrefix + "for " + tableVar + "\n");

                // getCellName reads the whole buffer after the for line is added, and its result
                // is the loop cell used in the assignment below.
                String forCellName = TransitionUtil.getCellName(stringBuffer.toString());
                //输入表对象变量赋值给当前节点名变量
                stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + forCellName + ".create().record(" + forCellName + ".array())\n");

                // A node data limit below 1 logs completion only; a limit of 1 or more also
                // attaches json of the node variable.
                if (limit < 1) {
                    //添加节点日志
                    stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\")\n");
                } else {
                    stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\",json(" + this.getName() + "))\n");
                }
            } else {
                // Without an incoming edge an exception line is written, yet the node is still
                // registered and its successors are still generated.
                throwException(stringBuffer, linePrefix, "输入序表不存在。");
            }
        } else {
            //动态指定
            stringBuffer.append(linePrefix + "for " + this.getForNumber() + "\n");

            // For example, forNumber 5 yields "for 5", and the loop cell is assigned directly
            // instead of being copied as a record.
            String forCellName = TransitionUtil.getCellName(stringBuffer.toString());
            //输入表对象变量赋值给当前节点名变量
            stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + forCellName + "\n");

            if (limit < 1) {
                //添加节点日志
                stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\")\n");
            } else {
                stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\",json([{value:string(" + this.getName() + ")}]))\n");
            }
        }

        nodeVarMap.put(this.getId(), this.getName());

        excNextNode(nodeVarMap, transition, this.getId(), linePrefix + "\t", stringBuffer);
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
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());

        // Preview needs inputData mode and at least one upstream node; otherwise it returns an
        // empty string.
        if (incomeNodes.size() == 0 || !"inputData".equalsIgnoreCase(getForType())) {
            return "";
        } else {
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
            // Upstream tables are rebuilt from their metadata column names, and only the first
            // becomes this node's result.
            stringBuffer.append(">" + this.getName() + "=" + incomeVar + "\n");
            stringBuffer.append("return " + this.getName());
            return stringBuffer.toString();
        }
    }
}

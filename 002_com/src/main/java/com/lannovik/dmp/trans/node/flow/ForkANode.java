/*
 * Turns a fork node of a transition graph into an SPL fork block appended to a shared buffer, and
 * builds a standalone preview script. In inputData mode the fork runs over the first upstream
 * node's variable from nodeVarMap; otherwise it runs over forkNumber wrapped in to(). Branch lines
 * sit one tab past linePrefix, and successors are generated at that depth, inside the fork block,
 * after the node maps its id to its name.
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
public class ForkANode extends Node {

    /**
     * fork类型 inputData从输入序表中获取 number:动态指定
     */
    private String forkType;
    /**
     * fork路数
     */
    private String forkNumber;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        List<Edge> edgeList = transition.getEdgeList();
        int limit = transition.getNodeDataLimit();

        if ("inputData".equalsIgnoreCase(getForkType())) {
            //从输入序表中获取
            List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
            if (incomeNodeIds.size() > 0) {
                //找出前置节点，以第一个前置节点为表对象
                String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
                // Only the first incoming edge is used, and the predecessor's variable must
                // already be in nodeVarMap.
                stringBuffer.append(linePrefix + "fork " + tableVar + "\n");

                // The cell name is read once the fork line is in the buffer, and the branch
                // assignment below refers to it.
                String forkCellName = TransitionUtil.getCellName(stringBuffer.toString());
                //输入表对象变量赋值给当前节点名变量
                stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + forkCellName + ".create().record(" + forkCellName + ".array())\n");

                //添加节点日志
                if (limit < 1) {
                    // A limit below 1 logs completion only; a limit of 1 or more also attaches the
                    // node variable as json.
                    stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\")\n");
                } else {
                    stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\",json(" + this.getName() + "))\n");
                }
            } else {
                // A missing input emits an exception line but does not stop the registration or
                // successor generation below.
                throwException(stringBuffer, linePrefix, "输入序表不存在。");
            }
        } else {
            //动态指定
            stringBuffer.append(linePrefix + "fork to(" + this.getForkNumber() + ")\n");
            // For example, forkNumber 3 yields "fork to(3)", and the body then binds the fork cell
            // itself to the node name.
            String forkCellName = TransitionUtil.getCellName(stringBuffer.toString());
            //输入表对象变量赋值给当前节点名变量
            stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + forkCellName + "\n");
            //添加节点日志
            if (limit < 1) {
                stringBuffer.append(linePrefix + "\t>__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"完成\",1,0,\"\")\n");
            } else {
                // The log payload wraps the node variable's string form in a one-element list with
                // a value field.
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

        // Preview requires inputData mode and an upstream node, so a numeric fork yields an empty
        // string.
        if (incomeNodes.size() == 0 || !"inputData".equalsIgnoreCase(getForkType())) {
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
            // The first upstream node's rebuilt table becomes this node's data, and the whole
            // buffer text is returned.
            stringBuffer.append(">" + this.getName() + "=" + incomeVar + "\n");
            stringBuffer.append("return " + this.getName());
            return stringBuffer.toString();
        }
    }
}

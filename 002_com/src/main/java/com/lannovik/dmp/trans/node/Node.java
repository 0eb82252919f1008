/*
 * Abstract base for the nodes of a transition graph, each of which writes its part of one script
 * into a shared StringBuffer. The shown subclasses implement getSpl by appending their own lines
 * and then calling excNextNode, which calls getSpl on each downstream node in turn, so the graph
 * is written depth first into one buffer. The shared nodeVarMap maps a node id to its script
 * variable, so a downstream node can read the variable its upstream node registered. Each node's
 * script is wrapped the same way: appendNodeBegin records a start time and opens a try block, the
 * subclass writes body lines one tab deeper, and appendNodeEnd turns the try result into a failure
 * or success row in __logData.
 */
package com.lannovik.dmp.trans.node;

import com.lannovik.dmp.trans.NodeTypeEnum;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * （组件）节点的抽象类
 */
public abstract class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private NodeTypeEnum type;

    private int x;

    private int y;

    /**
     * Starts as an empty list, so getMetadata returns a usable list until setMetadata replaces it.
     */
    private List<Metadata> metadata = new ArrayList<>();

    /**
     * 获取本节点执行脚本
     *
     * @param nodeVarMap   节点id与spl变量名的映射
     * @param transition   转换
     * @param indentString （缩进）空格
     * @param splBuffer    脚本缓冲
     */
    public abstract void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString, StringBuffer splBuffer);

    /**
     * 获取本节点预览脚本
     *
     * @param transition 转换
     * @param outputNum  输出数据条数
     * @param splBuffer  脚本缓冲
     * @return 脚本
     */
    public abstract String getPreviewSpl(Transition transition, int outputNum, StringBuffer splBuffer);

    /**
     * 组件开始  记录开始时间
     *
     * @param splBuffer    脚本缓冲
     * @param indentString 缩进字符串
     */
    public void appendNodeBegin(StringBuffer splBuffer, String indentString) {
        // __beginExecuteTime is the start point for interval@ms in every log row, which gives the
        // node's duration in milliseconds.
        splBuffer.append(indentString + ">__beginExecuteTime=now()\n");
        // Body lines must be indented one tab deeper than indentString to belong to this try
        // block.
        splBuffer.append(indentString + "try\n");
    }

    /**
     * 日志表写入数据
     *
     * @param splBuffer    脚本缓冲
     * @param indentString 缩进字符串
     * @param outputNum    日志中记录的数据条数，小于1时不记录数据
     * @param logDataLimit 日志表最大行数
     */
    public void appendInsertLogDataLimitDataSpl(StringBuffer splBuffer, String indentString, int outputNum, int logDataLimit) {
        // With outputNum below 1 the success row records only the row count and duration, with no
        // sample data.
        if (outputNum < 1) {
            // Rows are inserted only while __logData holds fewer than logDataLimit rows, which
            // caps the size of the log table.
            splBuffer.append(indentString + "\tif __logData.count() < " + logDataLimit + "\n");
            splBuffer.append(indentString + "\t\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"完成\"," + getName() + ".count(),interval@ms(__beginExecuteTime,now()),\"\")\n");
        } else {
            splBuffer.append(indentString + "\tif __logData.count() < " + logDataLimit + "\n");
            // The kind of value held in the node's variable decides the row shape. For the first
            // kind, the row stores the count and, as JSON, at most outputNum leading members. For
            // example, outputNum 10 with 250 members logs a count of 250 and the first 10 members.
            splBuffer.append(indentString + "\t\tif ift(" + getName() + ") || ifa(" + getName() + ") || ifr(" + getName() + ")\n");
            splBuffer.append(indentString + "\t\t\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"完成\"," + getName() + ".count(),interval@ms(__beginExecuteTime,now()),\"\",json(if(" + getName() + ".count()>" + outputNum + "," + getName() + ".m(1:" + outputNum + ")," + getName() + ")))\n");
            // A single date, number, string or time value is logged with a count of 1 and a
            // one-element JSON array holding its string form.
            splBuffer.append(indentString + "\t\telse if  ifdate(" + getName() + ") || ifnumber(" + getName() + ") ||  ifstring(" + getName() + ") || iftime(" + getName() + ")\n");
            splBuffer.append(indentString + "\t\t\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"完成\",1,interval@ms(__beginExecuteTime,now()),\"\",json([{value:string(" + getName() + ")}]))\n");
            // Any other value is logged with a count of 0 and no data.
            splBuffer.append(indentString + "\t\telse\n");
            splBuffer.append(indentString + "\t\t\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"完成\",0,interval@ms(__beginExecuteTime,now()),\"\")\n");
        }
    }

    /**
     * 组件最后尾部拼接
     *
     * @param splBuffer    组件的执行spl
     * @param indentString 缩进字符串
     * @param tryBlock     try块 cell名
     */
    public void appendNodeEnd(StringBuffer splBuffer, String indentString, String tryBlock, int outputNum, int logDataLimit) {
        // tryBlock is the cell name of the try line, so __error holds what that cell yields; a
        // non-null value means the body failed.
        splBuffer.append(indentString + ">__error=" + tryBlock + "\n");
        splBuffer.append(indentString + "if __error!=null\n");
        splBuffer.append(indentString + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",0,interval@ms(__beginExecuteTime,now()),__error)\n");
        // On failure the script returns null with the log table, so no later node's script runs.
        splBuffer.append(indentString + "\treturn null,__logData\n");
        splBuffer.append(indentString + "else\n");
        // The success rows are written at indentString plus one tab, so they fall under the else
        // above.
        this.appendInsertLogDataLimitDataSpl(splBuffer, indentString, outputNum, logDataLimit);
    }

    /**
     * 日志表写入异常
     *
     * @param splBuffer    脚本缓冲
     * @param indentString 缩进字符串
     * @param error        错误信息
     */
    public void throwException(StringBuffer splBuffer, String indentString, String error) {
        // Logs a failure with zero count and zero duration; the error text goes between quotes as
        // given.
        splBuffer.append(indentString + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",0,0,\"" + error + "\")\n");
        splBuffer.append(indentString + "return null,__logData\n");
    }

    /**
     * 执行下一个节点
     *
     * @param nodeVarMap   节点id与spl变量名的映射
     * @param transition   转换
     * @param id           id
     * @param indentString （缩进）空格
     * @param splBuffer    脚本缓冲
     */
    public void excNextNode(Map<String, String> nodeVarMap, Transition transition, String id, String indentString, StringBuffer splBuffer) {
        // 执行去向的下一个节点
        List<Node> goingNodes = TransitionUtil.getGoingNodes(transition, id);
        // Downstream nodes are ordered by their x/y position, so sibling branches are written in
        // an order based on layout rather than edge order.
        TransitionUtil.sortNodesByXY(goingNodes);
        for (Node goingNode : goingNodes) {
            // Null entries returned for the going nodes are skipped.
            if (goingNode == null) {
                continue;
            }
            // Each downstream node appends to the same buffer at the same indent and sees the
            // variables registered so far in nodeVarMap.
            goingNode.getSpl(nodeVarMap, transition, indentString, splBuffer);
        }
    }

    /**
     * @return id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return type
     */
    public NodeTypeEnum getType() {
        return this.type;
    }

    /**
     * @return x
     */
    public int getX() {
        return this.x;
    }

    /**
     * @return y
     */
    public int getY() {
        return this.y;
    }

    /**
     * @return metadata
     */
    public List<Metadata> getMetadata() {
        return this.metadata;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setType(final NodeTypeEnum type) {
        this.type = type;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public void setY(final int y) {
        this.y = y;
    }

    public void setMetadata(final List<Metadata> metadata) {
        this.metadata = metadata;
    }
}

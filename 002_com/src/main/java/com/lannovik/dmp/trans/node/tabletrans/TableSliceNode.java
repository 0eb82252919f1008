/*
 * Emits SPL script lines that keep a contiguous run of rows from the single incoming table. The
 * end of the run is fixed first, by a row number or by a filter match, then the start in the same
 * way, and rows outside the run are deleted. getSpl reads the input's variable from nodeVarMap and
 * registers this node's name under its id so successors can find the result. It wraps the steps
 * between appendNodeBegin and appendNodeEnd and then hands off to excNextNode. getPreviewSpl
 * builds a standalone script that recreates the input tables from their metadata.
 */
package com.lannovik.dmp.trans.node.tabletrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 切片节点，只能有单个左继
 */
public class TableSliceNode extends Node {
    /**
     * Any value other than "rowNo" makes getSpl locate the start with firstRowFilter, but only the
     * exact value "filter" triggers the blank-filter check.
     */
    private String firstRowType;// rowNo/filter
    private int firstRowNo;//起始行号，从1排
    private String firstRowFilter;//过滤表达式
    /**
     * Only "first" picks the first match (index 1); null or any other value picks the last match
     * (index -1).
     */
    private String firstRowFilterIndex;//first/last 取第一条,取最后一条
    /**
     * When true the start moves one row further down, so the matched row itself is dropped as
     * well.
     */
    private boolean firstRowDelete = false; //是否需要把指定的那一行删除

    private String lastRowType;// rowNo/filter
    private int lastRowNo;//0表示取表的最大行号，-1表示取到表的最后一条,0和-1表示都表的最后一行，负数往前推个数
    private String lastRowFilter;//过滤表达式
    private String lastRowFilterIndex;//first/last 取第一条,取最后一条
    private boolean lastRowDelete = false; //是否需要把指定的那一行删除


    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        List<Edge> edges = transition.getEdgeList();
        List<String> nodeIds = TransitionUtil.getIncomeNodeIds(edges, getId());
        // A filter start with no expression writes a failure record into __logData and returns
        // before registering this node in nodeVarMap or calling excNextNode, so nothing downstream
        // is generated from here.
        if ("filter".equals(firstRowType)) {
            if (StrUtil.isBlank(firstRowFilter)) {
                stringBuffer.append(linePrefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",0,0,\"无任何字段获取\")" + "\n");
                return;
            }
        }

        // The input variable is found under the first incoming node's id, the same kind of entry
        // this method adds for its own id on the next line; at least one incoming edge is needed.
        String incomeTableName = nodeVarMap.get(nodeIds.get(0));
        nodeVarMap.put(getId(), getName());

        //开始处理节点
        appendNodeBegin(stringBuffer, linePrefix);
        // The cell name is taken from the script as it stands right after the node header and is
        // handed back to appendNodeEnd to close the block.
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

        stringBuffer.append(linePrefix + "\t>" + getName() + "=" + incomeTableName + "\n");

        int lastRowNo = this.lastRowNo;//只在本次生成中换算，不改动配置
        // The end is cut before the start so that positive row numbers in lastRowNo still count
        // from the original first row; deleting the head first would shift them.
        if ("rowNo".equals(lastRowType)) {
            if (lastRowNo != 0) {//0表示取到最后一行
                if (lastRowDelete) {
                    //需要删除指定的那一行，则行号要向前移一格
                    lastRowNo = lastRowNo - 1;
                }
                if (lastRowNo > 0) {
                    // Example: lastRowNo 5 without delete becomes 6, and rows 6 to count() are
                    // removed, keeping rows 1..5; with lastRowDelete it goes 5, 4, 5 and rows 1..4
                    // remain.
                    lastRowNo = lastRowNo + 1;//从lastRowNo的下一行开始删除
                    //指定从表中获取前几行
                    stringBuffer.append(linePrefix + "\t\t>" + getName() + ".delete(to(" + lastRowNo + "," + getName() + ".count()))" + "\n");
                } else if (lastRowNo < -1) {
                    // Example: lastRowNo -3 becomes -2, and positions -2..-1 are removed, so the
                    // third row from the end becomes the last; with lastRowDelete it goes -3, -4,
                    // -3 and three rows go.
                    lastRowNo = lastRowNo + 1;//最后一行的位置是-1
                    //删除最后几条
                    stringBuffer.append(linePrefix + "\t\t>" + getName() + ".delete(to(" + lastRowNo + ",-1))" + "\n");
                }//lastRowNo=0或lastRowNo=-1 时不删除，表的尾巴就是结果
            }
        } else {
            // Any lastRowType other than "rowNo", including null, takes this filter path.
            String idxStr = "1";
            if ("first".equals(lastRowFilterIndex)) {
                idxStr = "1";
            } else {
                idxStr = "-1";
            }
            //找到符合条件数据所在的行号
            stringBuffer.append(linePrefix + "\t>__lastRowNo=" + getName() + ".pos@c(" + getName() + ".select(" + lastRowFilter + ").m(" + idxStr + "))\n");
            if (lastRowDelete) {
                // Stepping the found position back by one keeps the matched row out of the result.
                stringBuffer.append(linePrefix + "\tif __lastRowNo != null\t>__lastRowNo = __lastRowNo - 1\n");
            }
            // Nothing is deleted when no row matched (null) or when the match is already the last
            // row.
            stringBuffer.append(linePrefix + "\tif __lastRowNo != null && __lastRowNo < " + getName() + ".count()\n");
            stringBuffer.append(linePrefix + "\t\t>" + getName() + ".delete(to(__lastRowNo+1," + getName() + ".count()))" + "\n");
        }

        if ("rowNo".equals(firstRowType)) {
            stringBuffer.append(linePrefix + "\t>__firstRowNo=" + firstRowNo + "\n");
        } else {
            String idxStr = "1";
            if ("first".equals(firstRowFilterIndex)) {
                idxStr = "1";
            } else {
                idxStr = "-1";
            }
            stringBuffer.append(linePrefix + "\t>__firstRowNo=" + getName() + ".pos@c(" + getName() + ".select(" + firstRowFilter + ").m(" + idxStr + "))\n");
        }

        // Example: firstRowNo 3 deletes rows 1..2; with firstRowDelete it becomes 4 and rows 1..3
        // go.
        if (firstRowDelete) {
            stringBuffer.append(linePrefix + "\tif __firstRowNo != null\t>__firstRowNo = __firstRowNo + 1\n");
        }
        stringBuffer.append(linePrefix + "\tif __firstRowNo > 1\n");//firstRowIdx从1排
        stringBuffer.append(linePrefix + "\t\t>" + getName() + ".delete(to(1,__firstRowNo-1))" + "\n");

        // The bound variables are cleared so a later node in the same script does not see stale
        // values.
        stringBuffer.append(linePrefix + "\t>__firstRowNo=null\t>__lastRowNo=null\n");

        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, getId(), linePrefix, stringBuffer);

        return;
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewLimit, StringBuffer stringBuffer) {
        List<Node> nodes = TransitionUtil.getIncomeNodes(transition, getId());
        // With no incoming node there is nothing to preview, and an empty script is returned.
        if (nodes.size() == 0) {
            return "";
        }

        // Each incoming node's table is recreated from its metadata column names and then filled
        // by the insert statements from TransitionUtil.
        for (Node node : nodes) {
            List<Metadata> metadatas = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadatas.stream().map(obj -> {
                return obj.getName();
            }).collect(Collectors.joining(",")) + ")" + "\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadatas, node.getName()));
        }

        // The preview returns the first input table under this node's name and adds no slice
        // steps.
        String incomeTableVar = nodes.get(0).getName();
        //组成当前节点的预览语句
        stringBuffer.append(">" + getName() + "=" + incomeTableVar + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }

    @Data
    public static class Field {
        private String name;//要增加的字段名

        /**
         * Prefixes the name with two underscores, the same form the generated script uses for its
         * temporary variables.
         */
        public String getVarName() {
            return "__" + name;
        }

        private String exp;//表达式

        private String rowType;// rowNo/exp
        private int rowNo;//行号
        private String filter;//过滤表达式
        private String aggType;//聚合方式
    }

    public String getFirstRowType() {
        return firstRowType;
    }

    public int getFirstRowNo() {
        return firstRowNo;
    }

    public String getFirstRowFilter() {
        return firstRowFilter;
    }

    public String getFirstRowFilterIndex() {
        return firstRowFilterIndex;
    }

    public boolean isFirstRowDelete() {
        return firstRowDelete;
    }

    public String getLastRowType() {
        return lastRowType;
    }

    public int getLastRowNo() {
        return lastRowNo;
    }

    public String getLastRowFilter() {
        return lastRowFilter;
    }

    public String getLastRowFilterIndex() {
        return lastRowFilterIndex;
    }

    public boolean isLastRowDelete() {
        return lastRowDelete;
    }

    public void setFirstRowType(final String firstRowType) {
        this.firstRowType = firstRowType;
    }

    public void setFirstRowNo(final int firstRowNo) {
        this.firstRowNo = firstRowNo;
    }

    public void setFirstRowFilter(final String firstRowFilter) {
        this.firstRowFilter = firstRowFilter;
    }

    public void setFirstRowFilterIndex(final String firstRowFilterIndex) {
        this.firstRowFilterIndex = firstRowFilterIndex;
    }

    public void setFirstRowDelete(final boolean firstRowDelete) {
        this.firstRowDelete = firstRowDelete;
    }

    public void setLastRowType(final String lastRowType) {
        this.lastRowType = lastRowType;
    }

    public void setLastRowNo(final int lastRowNo) {
        this.lastRowNo = lastRowNo;
    }

    public void setLastRowFilter(final String lastRowFilter) {
        this.lastRowFilter = lastRowFilter;
    }

    public void setLastRowFilterIndex(final String lastRowFilterIndex) {
        this.lastRowFilterIndex = lastRowFilterIndex;
    }

    public void setLastRowDelete(final boolean lastRowDelete) {
        this.lastRowDelete = lastRowDelete;
    }
}

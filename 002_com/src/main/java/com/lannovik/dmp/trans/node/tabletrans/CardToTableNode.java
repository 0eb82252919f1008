/*
 * Generates SPL that reshapes an upstream table of repeating row blocks into one output row per
 * block. It first fills __rangeNoData with begin and end row numbers, splitting either at rows
 * matching beginRowFilter or every step rows. It then walks those ranges and evaluates each
 * configured field against the rows of the range. A field either reads an expression on a fixed
 * row of the range, or filters the range and aggregates. Per-field results are held in __<name>
 * variables and appended as one row of the node's output table. The preview emits only an empty
 * table with the configured columns.
 */
package com.lannovik.dmp.trans.node.tabletrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 卡片转表节点：按起始行过滤器或步长把上游表划分成若干行区间，
 * 每个区间按字段规则（取指定行或过滤后聚合）计算出新表的一行。
 */
@NoArgsConstructor
@Getter
@Setter
public class CardToTableNode extends Node {

    //起始行过滤器
    private String beginRowFilter;
    //步长，小于等于0表示不按步长划分
    private int step;
    //字段数组
    private List<Field> newTableFields = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        // Only the first field's name and expression are checked; when either is empty, getSpl
        // logs a failure and stops, and getPreviewSpl returns a null table.
        boolean hasNewTableFields = newTableFields.size() > 0 && StrUtil.isNotEmpty(newTableFields.get(0).getName()) && StrUtil.isNotEmpty(newTableFields.get(0).getExp());

        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());

        // Returns before this node is recorded in nodeVarMap or excNextNode is called, so no
        // downstream code follows from this node.
        if (!hasNewTableFields) {
            //没有列
            stringBuffer.append(linePrefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",0,0,\"无任何字段获取\")\n");
            return;
        }

        // tableVar: 上一个节点输出的表
        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));

        // Must happen before excNextNode, which generates the downstream nodes that look up this
        // table variable by node id.
        nodeVarMap.put(getId(), getName()); //记录本节点输出的变量名，供下游节点访问

        //输出类节点，一般不需要检查外部表、宏变量等，直接写内部逻辑代码
        appendNodeBegin(stringBuffer, linePrefix);
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

        //初始化行区间变量和区间表
        stringBuffer.append(linePrefix + "\t>__beginRowNo=1\n");
        // __endRowNo starts at the row count, so any range inserted without its own end
        // computation runs to the last row.
        stringBuffer.append(linePrefix + "\t>__endRowNo=" + tableVar + ".count()\n");
        stringBuffer.append(linePrefix + "\t>__rangeNoData=create(beginRowNo,endRowNo)\n");

        //没有开始行过滤
        if (StrUtil.isBlank(beginRowFilter)) {
            // With 12 rows and step 4, the loop visits 1, 5 and 9 and inserts the ranges (1,4),
            // (5,8) and (9,12).
            if (step > 0) {
                //按步长生成区间
                stringBuffer.append(linePrefix + "\tfor 1," + tableVar + ".count()," + step + "\n");
                // The for line's cell name is read right after that line is appended, so the loop
                // body can refer to the loop's current value through it.
                String forCellName = TransitionUtil.getCellName(stringBuffer.toString());
                stringBuffer.append(linePrefix + "\t\t>__beginRowNo=" + forCellName + "\n");
                stringBuffer.append(linePrefix + "\t\t>__endRowNo=__beginRowNo+" + step + "-1\n"); //endRowNo要计算，起始行位置不能超过表总行，目前没做这个审核
                //纵向追加到 区间表 中
                stringBuffer.append(linePrefix + "\t\t>__rangeNoData.insert(0,__beginRowNo,__endRowNo)\n");
            } else {
                //无步长
                //一次性生成范围集合表
                stringBuffer.append(linePrefix + "\t>__rangeNoData.insert(0,__beginRowNo,__endRowNo)\n");
            }
        } else {
            //有开始行过滤
            //获取行号集合
            stringBuffer.append(linePrefix + "\t>__begeinRows=" + tableVar + ".select(" + this.beginRowFilter + ")\n");
            //遍历，存储到范围表
            stringBuffer.append(linePrefix + "\tfor __begeinRows\n");
            // Refers to the current row of __begeinRows; the next line passes it to pos@c on the
            // upstream table to obtain __beginRowNo.
            String forCellName = TransitionUtil.getCellName(stringBuffer.toString());
            //当前行位置
            stringBuffer.append(linePrefix + "\t\t>__beginRowNo=" + tableVar + ".pos@c(" + forCellName + ")\n");
            //1、步长有效
            if (step > 0) {
                stringBuffer.append(linePrefix + "\t\t>__endRowNo=__beginRowNo+" + step + "-1\n"); //endRowNo要计算，起始行位置不能超过表总行，目前没做这个审核
            } else {
                //2、步长无效，需要手动定位结束位置
                stringBuffer.append(linePrefix + "\t\tif __rangeNoData.count()>0\n");//第一行开始没有endRow
                // Without a step, each new start closes the previous range one row earlier, while
                // the new range keeps __endRowNo, which is still the row count; in 9 rows, matches
                // at rows 1, 4 and 7 give (1,3), (4,6) and (7,9).
                stringBuffer.append(linePrefix + "\t\t\t>__rangeNoData.m(__rangeNoData.count()).endRowNo=__beginRowNo-1\n");
            }
            stringBuffer.append(linePrefix + "\t\t>__rangeNoData.insert(0,__beginRowNo,__endRowNo)\n");
        }

        //开始声明字段
        String names = newTableFields.stream().map(Field::getName).collect(Collectors.joining(", "));
        // The output columns take the field names in list order, matching the order of the __
        // variables inserted for each range.
        stringBuffer.append(linePrefix + "\t>" + getName() + "=create(" + names + ")\n");

        stringBuffer.append(linePrefix + "\tfor __rangeNoData\n");
        String forCellName = TransitionUtil.getCellName(stringBuffer.toString());
        // Each range row carries beginRowNo and endRowNo, which to() uses to cut that slice of the
        // upstream table.
        stringBuffer.append(linePrefix + "\t\t>__rangeData=" + tableVar + ".to(" + forCellName + ".beginRowNo," + forCellName + ".endRowNo)\n");
        for (Field field : newTableFields) {
            stringBuffer.append(linePrefix + "\t\t>__" + field.getName() + "=__rangeData");
            // A rowNo field evaluates exp on the row at rowNo within the range, with no filter and
            // no aggregation; rowNo 2 in range (4,6) reads upstream row 5.
            if ("rowNo".equals(field.getRowType())) {
                stringBuffer.append(".m(" + field.getRowNo() + ").(" + field.getExp() + ")\n");
                continue;
            }

            //先过滤
            stringBuffer.append(".select(" + field.getFilter() + ")");
            //再聚合
            switch (StrUtil.nullToEmpty(field.getAggType())) {
                // nullToEmpty stops a null aggType from throwing in the String switch; null, empty
                // or unknown values fall to default, which behaves like first.
                case "first":
                    stringBuffer.append(".m(1).(" + field.getExp() + ")");
                    break;
                case "sum":
                    stringBuffer.append(".sum(" + field.getExp() + ")");
                    break;
                case "avg":
                    stringBuffer.append(".avg(" + field.getExp() + ")");
                    break;
                case "max":
                    stringBuffer.append(".max(" + field.getExp() + ")");
                    break;
                case "min":
                    stringBuffer.append(".min(" + field.getExp() + ")");
                    break;
                // count ignores exp and counts the rows left after the filter.
                case "count":
                    stringBuffer.append(".count()");
                    break;
                // concat evaluates exp on each filtered row and joins the results with commas.
                case "concat":
                    stringBuffer.append(".(" + field.getExp() + ").concat(\",\")");
                    break;
                default:
                    stringBuffer.append(".m(1).(" + field.getExp() + ")");
                    break;
            }
            stringBuffer.append("\n");
        }
        //将本次聚合结果追加到目标表
        String varNames = newTableFields.stream().map(Field::getVarName).collect(Collectors.joining(", "));
        // getVarName yields the same __-prefixed names assigned above, so each range contributes
        // one row with values in field order.
        stringBuffer.append(linePrefix + "\t\t>" + getName() + ".insert(0," + varNames + ")\n");

        //释放内部变量
        stringBuffer.append(linePrefix + "\t>__firstRowNo=null\t>__lastRowNo=null\t>__rangeNoData=null\t"
                + ">__beginRowNo=null\t>__endRowNo=null\t>__rangeData=null\n");

        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, getId(), linePrefix, stringBuffer);

    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        // The preview shape depends only on the field configuration and not on upstream data, so
        // no upstream table is rebuilt here.
        boolean hasNewTableFields = newTableFields.size() > 0 && StrUtil.isNotEmpty(newTableFields.get(0).getName()) && StrUtil.isNotEmpty(newTableFields.get(0).getExp());
        if (hasNewTableFields) {
            //返回一个结构表
            String names = newTableFields.stream().map(Field::getName).collect(Collectors.joining(", "));
            stringBuffer.append("\t>" + getName() + "=create(" + names + ")\n");
        } else {
            stringBuffer.append("\t>" + getName() + "=null\n");
        }
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }

    /**
     * One output column: name is both the column name and, with a __ prefix, the SPL variable that
     * holds its value for the current range.
     */
    @Data
    public static class Field {

        private String name;
        private String exp;
        private String rowType; //为 rowNo 时按行号取值
        /**
         * Position within the current range, counted from 1; used only when rowType is rowNo.
         */
        private int rowNo;      //行
        private String filter;
        private String aggType; //聚合类型

        public String getVarName() {
            return "__" + this.name;
        }
    }
}

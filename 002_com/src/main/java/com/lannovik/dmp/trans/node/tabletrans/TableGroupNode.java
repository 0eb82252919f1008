/*
 * Generates a grouping-and-aggregation script line for one node of a transformation graph, in two
 * forms. getSpl writes the step into the running script: it reads the input table variable from
 * nodeVarMap, registers this node's name there under its id, wraps the step with
 * appendNodeBegin/appendNodeEnd, and then hands control to excNextNode. getPreviewSpl instead
 * builds a standalone script. That script recreates each input table from its metadata, applies
 * the same group expression and returns the result. Both methods render groupFields and
 * calculateFields in the same way: group keys come before the semicolon and aggregates after it.
 */
package com.lannovik.dmp.trans.node.tabletrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TableGroupNode extends Node {

    /**
     * When true, both generators emit group@o instead of plain group.
     */
    private boolean onlyGroup = false;//是否归组
    /**
     * Each entry is rendered as expression:name and joined with commas. An empty list makes getSpl
     * log a failure and makes getPreviewSpl return an empty string.
     */
    private List<GroupField> groupFields = new ArrayList<>();
    /**
     * Rendered after the semicolon. This list may be empty, which leaves nothing between the
     * semicolon and the closing parenthesis.
     */
    private List<CalculateField> calculateFields = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {

        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());
        // Only the first incoming id is checked. On failure a log row is appended and the method
        // returns without registering in nodeVarMap or calling excNextNode, so generation along
        // this path stops at this node.
        if (incomeNodeIds.size() == 0 || StrUtil.isEmpty(incomeNodeIds.get(0)) || groupFields.size() == 0) {
            stringBuffer.append(linePrefix + ">__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"失败\",null,null,\"分组字段为空\")\n");
            return;
        }

        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));//总输入上一个节点变量 TODO 多个的情况下如果处理?
        // Later lookups by this node's id now resolve to its name, and the assignment below uses
        // that name as the result variable.
        nodeVarMap.put(this.getId(), this.getName());//输入到下一个节点,将mid和变量名的映射加入进去

        appendNodeBegin(stringBuffer, linePrefix);
        // Taken right after appendNodeBegin and before the group line is appended, because it is
        // read from the whole buffer and passed to appendNodeEnd at the end.
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

        String option = "";
        if (onlyGroup) {
            option = "@o";
        }
        // Example: name G, input T, onlyGroup true, group fields (dept,d) and (year(dt),y),
        // calculates (sum,amt,total) and (concat,nm,names) give
        // >G=T.group@o(dept:d,year(dt):y;~.sum(amt):total,~.(nm).concat(",")):names).
        stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + tableVar + ".group" + option + "(");
        for (int i = 0; i < groupFields.size(); i++) {
            GroupField groupField = groupFields.get(i);
            stringBuffer.append(groupField.getExpression() + ":" + groupField.getName());
            if (i < groupFields.size() - 1) {
                stringBuffer.append(",");
            }
        }

        // Appended unconditionally, so the separator is present even with no calculate fields.
        stringBuffer.append(";");

        for (int i = 0; i < calculateFields.size(); i++) {
            CalculateField calculateField = calculateFields.get(i);
            // concat is matched ignoring case and becomes a comma-joined string of the expression.
            // Any other fun is inserted verbatim as a method name, for example sum gives
            // ~.sum(amt).
            if ("concat".equalsIgnoreCase(calculateField.getFun())) {
                stringBuffer.append("~.(" + calculateField.getExpression() + ").concat(\",\")" + ":" + calculateField.getName());
            } else {
                stringBuffer.append("~." + calculateField.getFun() + "(" + calculateField.getExpression() + ")" + ":" + calculateField.getName());
            }
            if (i < calculateFields.size() - 1) {
                stringBuffer.append(",");
            }
        }
        stringBuffer.append(")\n");
        // The node and log data limits come from the transition, not from this node.
        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        //下一个节点调用
        excNextNode(nodeVarMap, transition, this.getId(), linePrefix, stringBuffer);
    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        //正向查找前面的节点
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        // Both guards return before anything is appended, so the buffer is left untouched.
        if (incomeNodes.size() == 0) {
            return "";
        }
        if (groupFields.size() == 0) {
            return "";
        }

        // Every incoming node, not just the first, is recreated as a table with its metadata
        // columns and filled with data by getInsertDataSpl.
        for (Node node : incomeNodes) {
            List<Metadata> metadata = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(o -> o.getName()).collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
        }

        String tableVar = incomeNodes.get(0).getName();//总输入上一个节点变量 TODO 多个的情况下如果处理?
        // Same rendering as in getSpl, but without linePrefix or tab, and without the begin/end
        // wrapping.
        stringBuffer.append(">" + this.getName() + "=" + tableVar + ".group" + (onlyGroup ? "@o" : "") + "(");

        for (int i = 0; i < groupFields.size(); i++) {
            GroupField groupField = groupFields.get(i);
            stringBuffer.append(groupField.getExpression() + ":" + groupField.getName());
            if (i < groupFields.size() - 1) {
                stringBuffer.append(",");
            }
        }
        stringBuffer.append(";");

        for (int i = 0; i < calculateFields.size(); i++) {
            CalculateField calculateField = calculateFields.get(i);
            if ("concat".equalsIgnoreCase(calculateField.getFun())) {
                stringBuffer.append("~.(" + calculateField.getExpression() + ").concat(\",\")" + ":" + calculateField.getName());
            } else {
                stringBuffer.append("~." + calculateField.getFun() + "(" + calculateField.getExpression() + ")" + ":" + calculateField.getName());
            }
            if (i < calculateFields.size() - 1) {
                stringBuffer.append(",");
            }
        }
        stringBuffer.append(")\n");
        // The script's final value is this node's table, and the full buffer text is returned.
        stringBuffer.append("return " + this.getName() + "\n");
        return stringBuffer.toString();
    }

    public boolean isOnlyGroup() {
        return this.onlyGroup;
    }

    public List<GroupField> getGroupFields() {
        return this.groupFields;
    }

    public List<CalculateField> getCalculateFields() {
        return this.calculateFields;
    }

    public void setOnlyGroup(final boolean onlyGroup) {
        this.onlyGroup = onlyGroup;
    }

    public void setGroupFields(final List<GroupField> groupFields) {
        this.groupFields = groupFields;
    }

    public void setCalculateFields(final List<CalculateField> calculateFields) {
        this.calculateFields = calculateFields;
    }

    /**
     * One aggregate output column: fun selects the aggregation, expression is what it aggregates,
     * and name is the output column.
     */
    public static class CalculateField {
        private String fun;
        private String expression;
        private String name;

        public String getFun() {
            return this.fun;
        }

        public String getExpression() {
            return this.expression;
        }

        public String getName() {
            return this.name;
        }

        public void setFun(final String fun) {
            this.fun = fun;
        }

        public void setExpression(final String expression) {
            this.expression = expression;
        }

        public void setName(final String name) {
            this.name = name;
        }

        /**
         * All three fields are compared, with two nulls counting as equal. canEqual is checked on
         * the other object so that equality stays symmetric with subclasses.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof CalculateField)) return false;
            final CalculateField other = (CalculateField) o;
            if (!other.canEqual(this)) return false;
            final Object this$fun = this.getFun();
            final Object other$fun = other.getFun();
            if (this$fun == null ? other$fun != null : !this$fun.equals(other$fun)) return false;
            final Object this$expression = this.getExpression();
            final Object other$expression = other.getExpression();
            if (this$expression == null ? other$expression != null : !this$expression.equals(other$expression))
                return false;
            final Object this$name = this.getName();
            final Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof CalculateField;
        }

        /**
         * Each null field contributes 43. With all three null: ((1*59+43)*59+43)*59+43 = 357642.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $fun = this.getFun();
            result = result * PRIME + ($fun == null ? 43 : $fun.hashCode());
            final Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            final Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "TableGroupNode.CalculateField(fun=" + this.getFun() + ", expression=" + this.getExpression() + ", name=" + this.getName() + ")";
        }
    }

    /**
     * One grouping key: expression is grouped on and emitted under name.
     */
    public static class GroupField {
        private String expression;
        private String name;

        public String getExpression() {
            return this.expression;
        }

        public String getName() {
            return this.name;
        }

        public void setExpression(final String expression) {
            this.expression = expression;
        }

        public void setName(final String name) {
            this.name = name;
        }

        /**
         * Two nulls match, and both expression and name must be equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof GroupField)) return false;
            final GroupField other = (GroupField) o;
            if (!other.canEqual(this)) return false;
            final Object this$expression = this.getExpression();
            final Object other$expression = other.getExpression();
            if (this$expression == null ? other$expression != null : !this$expression.equals(other$expression))
                return false;
            final Object this$name = this.getName();
            final Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof GroupField;
        }

        /**
         * With both fields null the result is (1*59+43)*59+43 = 6061.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            final Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "TableGroupNode.GroupField(expression=" + this.getExpression() + ", name=" + this.getName() + ")";
        }
    }
}

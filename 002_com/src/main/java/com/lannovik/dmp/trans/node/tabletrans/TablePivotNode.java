/*
 * Generates a pivot script line that turns rows into columns or columns into rows for one node of
 * a transformation graph. getSpl validates keyField and valueField and reads the first input's
 * variable from nodeVarMap. It then registers this node's name under its id, writes the pivot call
 * between appendNodeBegin and appendNodeEnd, and continues with excNextNode. getPreviewSpl builds
 * a standalone script that recreates every input table from metadata and ends with a return of the
 * pivoted table. The flag rowToColumn chooses between the @s and @r forms, and fun decides how
 * values are aggregated.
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

/**
 * 行转列
 */
public class TablePivotNode extends Node {


    boolean rowToColumn = false;//行转列
    /**
     * Only the names are used, joined with commas before the first semicolon. An empty list leaves
     * that section empty.
     */
    private List<GroupField> groupFields = new ArrayList<GroupField>();
    private String keyField;
    private String valueField;
    /**
     * A blank value or "none" leaves the value field raw. "concat" makes a comma-joined string.
     * Any other value is lowercased and used as a function name.
     */
    private String fun;//统计方式

    /**
     * Rendered as keyValue:fieldName pairs after the second semicolon.
     */
    private List<KeyMap> keyMaps = new ArrayList<KeyMap>();//行转列的key

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String linePrefix, StringBuffer stringBuffer) {
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());

        // Only the two fields are checked; on failure a log row is written and the method returns
        // before nodeVarMap is updated or excNextNode runs.
        if (StrUtil.isBlank(keyField) || StrUtil.isBlank(valueField)) {
            stringBuffer.append(linePrefix + ">__logData.insert(0,\"" + this.getId() + "\",\"" + this.getName() + "\",\"" + this.getType() + "\",\"失败\",null,null,\"数据字段和Key字段不能为空\")\n");
            return;
        }

        nodeVarMap.put(this.getId(), this.getName());//输入到下一个节点,将mid和变量名的映射加入进去

        //开始写spl脚本
        appendNodeBegin(stringBuffer, linePrefix);
        // Read from the buffer immediately after appendNodeBegin, and handed to appendNodeEnd
        // later.
        String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());

        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));//总输入上一个节点变量

        stringBuffer.append(linePrefix + "\t>" + this.getName() + "=" + tableVar + ".pivot");

        if (rowToColumn) {
            String valueExpression = valueField;
            // Example: fun "SUM" adds @s and makes the value expression sum(v). Fun "Concat" gives
            // ~.(v).concat(","). Fun "none" adds nothing and keeps v.
            if (StrUtil.isNotBlank(fun) && !"none".equalsIgnoreCase(fun)) {
                stringBuffer.append("@s");
                if ("concat".equalsIgnoreCase(fun)) {
                    valueExpression = "~.(" + valueField + ").concat(\",\")";
                } else {//other
                    valueExpression = fun.toLowerCase() + "(" + valueField + ")";
                }
            }
            // Example: group [id], key k, value v, fun SUM, keyMap ("1","Q1") gives
            // .pivot@s(id;k,sum(v);"1":"Q1").
            stringBuffer.append("(" + groupFields.stream().map(o -> o.getName()).collect(Collectors.joining(",")) + ";" + keyField + "," + valueExpression + ";"
                    + keyMaps.stream().map(o -> "\"" + o.getKeyValue() + "\":\"" + o.getFieldName() + "\"").collect(Collectors.joining(",")) + ")\n");
        } else {//列转行
            // Here keyValue is written unquoted and only fieldName is quoted. For example, keyMap
            // ("1","Q1") gives .pivot@r(id;k,v;1:"Q1").
            stringBuffer.append("@r");
            stringBuffer.append("(" + groupFields.stream().map(o -> o.getName()).collect(Collectors.joining(",")) + ";" + keyField + "," + valueField + ";"
                    + keyMaps.stream().map(o -> o.getKeyValue() + ":\"" + o.getFieldName() + "\"").collect(Collectors.joining(",")) + ")\n");
        }

        //结尾
        appendNodeEnd(stringBuffer, linePrefix, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        //下一个节点调用
        excNextNode(nodeVarMap, transition, this.getId(), linePrefix, stringBuffer);
    }

    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        // Returns an empty string without appending when there is no input or when either field is
        // blank.
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        if (incomeNodes.size() == 0) {
            return "";
        }
        if (StrUtil.isBlank(valueField) || StrUtil.isBlank(keyField)) {
            return "";
        }
        // Every incoming node becomes a created table that is filled with data.
        for (Node node : incomeNodes) {
            List<Metadata> metadata = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(o -> o.getName()).collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
        }

        String tableVar = incomeNodes.get(0).getName();//总输入上一个节点变量 TODO 多个的情况下如果处理?

        stringBuffer.append(">" + this.getName() + "=" + tableVar + ".pivot");
        // Declared outside the branch, so in the @r case it stays the raw valueField.
        String valueExpression = valueField;
        if (rowToColumn) {
            if (StrUtil.isNotBlank(fun) && !"none".equalsIgnoreCase(fun)) {
                stringBuffer.append("@s");
                if ("concat".equalsIgnoreCase(fun)) {
                    valueExpression = "~.(" + valueField + ").concat(\",\")";
                } else {//other
                    valueExpression = fun.toLowerCase() + "(" + valueField + ")";
                }
            }
        } else {
            stringBuffer.append("@r");
        }
        // Unlike getSpl, both branches here write keyValue in quotes.
        stringBuffer.append("(" + groupFields.stream().map(o -> o.getName()).collect(Collectors.joining(",")) + ";" + keyField + "," + valueExpression + ";"
                + keyMaps.stream().map(o -> "\"" + o.getKeyValue() + "\":\"" + o.getFieldName() + "\"").collect(Collectors.joining(",")) + ")\n");
        // No trailing newline follows the return line.
        stringBuffer.append("return " + this.getName());
        return stringBuffer.toString();
    }

    public boolean isRowToColumn() {
        return this.rowToColumn;
    }

    public List<GroupField> getGroupFields() {
        return this.groupFields;
    }

    public String getKeyField() {
        return this.keyField;
    }

    public String getValueField() {
        return this.valueField;
    }

    public String getFun() {
        return this.fun;
    }

    public List<KeyMap> getKeyMaps() {
        return this.keyMaps;
    }

    public void setRowToColumn(final boolean rowToColumn) {
        this.rowToColumn = rowToColumn;
    }

    public void setGroupFields(final List<GroupField> groupFields) {
        this.groupFields = groupFields;
    }

    public void setKeyField(final String keyField) {
        this.keyField = keyField;
    }

    public void setValueField(final String valueField) {
        this.valueField = valueField;
    }

    public void setFun(final String fun) {
        this.fun = fun;
    }

    public void setKeyMaps(final List<KeyMap> keyMaps) {
        this.keyMaps = keyMaps;
    }

    /**
     * Maps one key value in keyField to the column name fieldName used in the pivot.
     */
    public static class KeyMap {
        private String fieldName;
        private String keyValue;

        public String getFieldName() {
            return this.fieldName;
        }

        public String getKeyValue() {
            return this.keyValue;
        }

        public void setFieldName(final String fieldName) {
            this.fieldName = fieldName;
        }

        public void setKeyValue(final String keyValue) {
            this.keyValue = keyValue;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof KeyMap)) return false;
            final KeyMap other = (KeyMap) o;
            if (!other.canEqual(this)) return false;
            final Object this$fieldName = this.getFieldName();
            final Object other$fieldName = other.getFieldName();
            if (this$fieldName == null ? other$fieldName != null : !this$fieldName.equals(other$fieldName))
                return false;
            final Object this$keyValue = this.getKeyValue();
            final Object other$keyValue = other.getKeyValue();
            if (this$keyValue == null ? other$keyValue != null : !this$keyValue.equals(other$keyValue)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof KeyMap;
        }

        /**
         * With both fields null the result is (1*59+43)*59+43 = 6061.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $fieldName = this.getFieldName();
            result = result * PRIME + ($fieldName == null ? 43 : $fieldName.hashCode());
            final Object $keyValue = this.getKeyValue();
            result = result * PRIME + ($keyValue == null ? 43 : $keyValue.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "TablePivotNode.KeyMap(fieldName=" + this.getFieldName() + ", keyValue=" + this.getKeyValue() + ")";
        }
    }

    /**
     * Holds only a column name, unlike the group node's field, which also has an expression.
     */
    public static class GroupField {
        private String name;

        public String getName() {
            return this.name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof GroupField)) return false;
            final GroupField other = (GroupField) o;
            if (!other.canEqual(this)) return false;
            final Object this$name = this.getName();
            final Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof GroupField;
        }

        /**
         * A null name yields 1*59+43 = 102.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "TablePivotNode.GroupField(name=" + this.getName() + ")";
        }
    }
}

/*
 * Turns a spreadsheet-output node into script text. getSpl writes the first upstream node's data
 * to a file through xlsexport. getPreviewSpl builds a standalone script that rebuilds the incoming
 * tables from their metadata and returns the first one. getSpl reads its input variable from
 * nodeVarMap by the upstream id and registers its own name there under its id. It then hands
 * control to excNextNode so downstream nodes can find it. Its emitted lines sit between
 * appendNodeBegin and appendNodeEnd, which receive the cell name read from the buffer in between.
 */
package com.lannovik.dmp.trans.node.output;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExcelOutputNode  extends Node {

    /**
     * Resolved through TransitionUtil.getRealStrExp at the start of getSpl, and the resolved text
     * replaces the stored one.
     */
    private String filePath;//文件路径
    private String sheet;//工作表
    private String password;//写密码
    private boolean appendRow = false;//是否追加数据到原工作表
    private boolean hasTitle = false;//保留标题行不删除

    List<Field> fields = new ArrayList<>();//输出字段

    @Override
    public void getSpl(final Map<String, String> nodeVarMap, final Transition transition, final String prefix, final StringBuffer stringBuffer) {

        // From here on getFilePath and getSheet return the resolved values, so the file and sheet
        // text written below uses them.
        filePath = TransitionUtil.getRealStrExp(getFilePath(), "string");
        sheet = TransitionUtil.getRealStrExp(getSheet(), "string");
        // An empty resolved path only logs a failure row into __logData. It returns before the
        // node is registered or excNextNode runs, so nothing downstream of this node is generated.
        if (StrUtil.isEmpty(filePath)) {
            stringBuffer.append(prefix + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"文件路径为空\")\n");
            return;
        }

        appendNodeBegin(stringBuffer, prefix);
        // Read from the buffer as it stands right after appendNodeBegin, then passed to
        // appendNodeEnd.
        final String cellName = TransitionUtil.getCellName(stringBuffer.toString());

        String opts = "";
        // Builds the xlsexport option suffix: '@' when at least one flag is set, then 'a' for
        // appendRow and 't' for hasTitle. Both flags give '@at', hasTitle alone gives '@t', and
        // neither gives an empty suffix.
        if (appendRow || hasTitle) {
            opts += "@";
        }
        if (appendRow) {
            opts += "a";
        }
        if (hasTitle) {
            opts += "t";
        }

        // Needs at least one incoming edge, or get(0) throws IndexOutOfBoundsException; only the
        // first upstream node's variable is exported.
        final List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
        String nodeVar = nodeVarMap.get(incomeNodeIds.get(0));
        nodeVarMap.put(getId(), getName());
        stringBuffer.append(prefix + "\t>__file=file(" + getFilePath() + ")\n");
        stringBuffer.append(prefix + "\t>__file.xlsexport" + opts + "(" + nodeVar);
        // Each mapping adds ',tableField:streamField'. With input T, fields A:x and B:y, sheet S
        // and no flags, the line reads '__file.xlsexport(T,A:x,B:y;S)'.
        for (Field field : fields) {
            stringBuffer.append("," + field.getTableField() + ":" + field.getStreamField());
        }
        stringBuffer.append(";" + getSheet() + "");
        // A non-blank password is added in quotes as a third semicolon-separated argument;
        // otherwise the call ends after the sheet.
        if (StrUtil.isNotBlank(getPassword())) {
            stringBuffer.append(";\"" + getPassword() + "\"");
        }
        stringBuffer.append(")\n");
        // The node's own variable aliases the input so successors read the same data, and __file
        // is cleared afterwards.
        stringBuffer.append(prefix + "\t>" + getName() + "=" + nodeVar + "\n");
        stringBuffer.append(prefix + "\t>__file=null\n");
        appendNodeEnd(stringBuffer, prefix, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, getId(), prefix, stringBuffer);
    }



    @Override
    public String getPreviewSpl(final Transition transition, final int count, final StringBuffer stringBuffer) {
        final List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node node : incomeNodes) {
            final List<Metadata> metas = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create(" + metas.stream().map(m -> m.getName()).collect(Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metas, node.getName()));
        }
        final String nodeVar = incomeNodes.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + nodeVar + "\n");
        stringBuffer.append("return " + getName());
        return stringBuffer.toString();
    }


    /** 字段映射 */
    public static class Field {
        /**
         * tableField is written before the colon and streamField after it in each xlsexport
         * mapping.
         */
        private String tableField;//表字段
        private String streamField;//流字段
        public void setTableField(final String tableField) {
            this.tableField = tableField;
        }
        public void setStreamField(final String streamField) {
            this.streamField = streamField;
        }
        public String getTableField() {
            return tableField;
        }
        public String getStreamField() {
            return streamField;
        }
    }
    public String getFilePath() {
        return filePath;
    }
    public String getSheet() {
        return sheet;
    }
    public String getPassword() {
        return password;
    }
    public boolean isAppendRow() {
        return appendRow;
    }
    public boolean isHasTitle() {
        return hasTitle;
    }
    public List<Field> getFields() {
        return fields;
    }
    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }
    public void setSheet(final String sheet) {
        this.sheet = sheet;
    }
    public void setPassword(final String password) {
        this.password = password;
    }
    public void setAppendRow(final boolean appendRow) {
        this.appendRow = appendRow;
    }
    public void setHasTitle(final boolean hasTitle) {
        this.hasTitle = hasTitle;
    }
    public void setFields(final List<Field> fields) {
        this.fields = fields;
    }
}

/*
 * Builds SPL script that rewrites string fields of the incoming table from a list of ReplaceConfig
 * entries. getSpl copies the first incoming table under this node's name and emits one run call
 * between appendNodeBegin and appendNodeEnd. That call holds one value:targetField expression per
 * usable config, and control then passes to excNextNode. getPreviewSpl sets every target column to
 * type string in the incoming metadata, rebuilds the incoming tables and returns a script that
 * copies the first one.
 */
package com.lannovik.dmp.trans.node.fieldtrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 字符串替换节点
 */
@Getter
@Setter
public class StringReplaceNode extends Node {
    /**
     * Applied in list order inside a single run call; entries with a blank valueField or oldStr
     * are skipped.
     */
    private List<ReplaceConfig> replaceConfigs = new ArrayList<>();

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString,
                       StringBuffer stringBuffer) {
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());

        // Only the first incoming node's variable is read, and this node's id is then mapped to
        // its own name so that following nodes use it as input.
        String tableVar = nodeVarMap.get(incomeNodeIds.get(0));
        // 记录节点id与变量名的映射
        nodeVarMap.put(getId(), getName());

        appendNodeBegin(stringBuffer, indentString);

        //获取当前单元格名
        String tryCell = TransitionUtil.getCellName(stringBuffer.toString());

        //节点名赋值
        stringBuffer.append(indentString + "\t>" + getName() + "=" + tableVar + "\n");

        stringBuffer.append(indentString + "\t>" + getName() + ".run(");
        // Records whether any expression has been emitted yet, so commas go only between emitted
        // ones. If every config is skipped, the call stays empty as run().
        boolean hasExpression = false;
        for (int i = 0; i < replaceConfigs.size(); i++) {
            ReplaceConfig replaceConfig = replaceConfigs.get(i);

            String valueField = replaceConfig.getValueField();
            String targetField = replaceConfig.getTargetField();
            // A blank target means the result overwrites the source field.
            if (StrUtil.isBlank(targetField)) {
                targetField = valueField;
            }
            // oldStr and newStr are escaped because they sit inside quoted literals. newStrField
            // is inserted bare as a field name.
            String oldStr = TransitionUtil.escapeSplString(replaceConfig.getOldStr());
            String newStr = TransitionUtil.escapeSplString(replaceConfig.getNewStr());
            String newStrField = replaceConfig.getNewStrField();
            if (!StrUtil.isBlank(valueField) && !StrUtil.isBlank(oldStr)) {
                if (hasExpression) {
                    // 多个字段用逗号隔开
                    stringBuffer.append(",");
                }
                hasExpression = true;
                // Every branch below picks the replacement in the same order: the value of
                // newStrField, then an empty string when setBlank is set, then the literal newStr.
                // The source value is wrapped in string() first.
                if (replaceConfig.isUseRegex()) {
                    // Regex options start at @a, add w when the whole value must match and c when
                    // case is ignored, so equal with case ignored gives @awc.
                    String params = "@a";
                    if (replaceConfig.isEqual()) {
                        params = params + "w";
                    }
                    if (!replaceConfig.isCaseSensitive()) {
                        params = params + "c";
                    }
                    if (StrUtil.isNotBlank(replaceConfig.getNewStrField())) {
                        stringBuffer.append("string(" + valueField + ").regex" + params + "(\"" + oldStr + "\",string("
                                + newStrField + ")):" + targetField);
                    } else if (replaceConfig.isSetBlank()) {
                        // Here the regex is only tested. A null result keeps the original string,
                        // and any other result gives an empty string.
                        stringBuffer.append("if(string(" + valueField + ").regex" + params + "(\"" + oldStr + "\")"
                                + "==null,string(" + valueField + "),\"\"):" + targetField);
                    } else {
                        stringBuffer.append(
                                "string(" + valueField + ").regex" + params + "(\"" + oldStr + "\",\"" + newStr + "\")"
                                        + ":" + targetField);
                    }
                } else {
                    // Whole-value comparison. Case-insensitive mode compares upper() of both
                    // sides, so with oldStr "bj" the value "BJ" is replaced while "bj1" is left as
                    // it is.
                    if (replaceConfig.isEqual()) {
                        if (replaceConfig.isCaseSensitive()) {
                            if (StrUtil.isNotBlank(replaceConfig.getNewStrField())) {
                                stringBuffer.append("if(string(" + valueField + ") == \"" + oldStr + "\",string("
                                        + newStrField + "),string(" + valueField + ")):" + targetField);
                            } else if (replaceConfig.isSetBlank()) {
                                stringBuffer.append(
                                        "if(string(" + valueField + ") == \"" + oldStr + "\",\"\",string(" + valueField
                                                + ")):" + targetField);
                            } else {
                                stringBuffer.append(
                                        "if(string(" + valueField + ") == \"" + oldStr + "\",\"" + newStr + "\",string("
                                                + valueField + ")):" + targetField);
                            }
                        } else {
                            if (StrUtil.isNotBlank(replaceConfig.getNewStrField())) {
                                stringBuffer.append("if(upper(string(" + valueField + ")) == upper(\"" + oldStr
                                        + "\"),string(" + newStrField + "),string(" + valueField + ")):" + targetField);
                            } else if (replaceConfig.isSetBlank()) {
                                stringBuffer.append(
                                        "if(upper(string(" + valueField + ")) == upper(\"" + oldStr + "\"),\"\","
                                                + "string(" + valueField + ")):" + targetField);
                            } else {
                                stringBuffer.append(
                                        "if(upper(string(" + valueField + ")) == upper(\"" + oldStr + "\"),\"" + newStr
                                                + "\",string(" + valueField + ")):" + targetField);
                            }
                        }
                    } else {
                        // Substring mode, with @c added when case is ignored. With valueField
                        // city, oldStr "bj" and newStr "Beijing", the output is
                        // replace@c(string(city),"bj","Beijing"):city.
                        String params = "";

                        if (!replaceConfig.isCaseSensitive()) {
                            params = "@c";
                        }
                        if (StrUtil.isNotBlank(replaceConfig.getNewStrField())) {
                            stringBuffer.append("replace" + params + "(string(" + valueField + "),\"" + oldStr
                                    + "\",string(" + newStrField + ")):" + targetField);
                        } else if (replaceConfig.isSetBlank()) {
                            // like with * on both sides empties the whole value whenever it
                            // contains oldStr anywhere, not only the matched part.
                            stringBuffer.append("if(like" + params + "(string(" + valueField + ") , \"*" + oldStr
                                    + "*\"),\"\"," + "string(" + valueField + ")):" + targetField);
                        } else {
                            stringBuffer.append(
                                    "replace" + params + "(string(" + valueField + "),\"" + oldStr + "\",\"" + newStr
                                            + "\"):" + targetField);
                        }
                    }
                }
            }
        }
        stringBuffer.append(")\n");

        appendNodeEnd(stringBuffer, indentString, tryCell, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, this.getId(), indentString, stringBuffer);
    }

    /**
     * Returns an empty string when nothing flows into this node.
     */
    @Override
    public String getPreviewSpl(Transition transition, int limitRowSize, StringBuffer stringBuffer) {
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
        if (incomeNodes.size() == 0) {
            return "";
        }
        for (Node node : incomeNodes) {
            List<Metadata> metadatas = node.getMetadata();
            // Target columns, matched by name ignoring case, get type string in the incoming
            // nodes' own Metadata objects. The change stays on those objects after this call.
            for (Metadata metadata : metadatas) {
                for (int i = 0; i < replaceConfigs.size(); i++) {
                    ReplaceConfig replaceConfig = replaceConfigs.get(i);
                    String valueField = replaceConfig.getValueField();
                    String targetField = replaceConfig.getTargetField();
                    if (StrUtil.isBlank(targetField)) {
                        targetField = valueField;
                    }
                    if (metadata.getName().equalsIgnoreCase(targetField)) {
                        metadata.setType("string");
                    }
                }
            }
            stringBuffer.append(">" + node.getName() + "=create(" + metadatas.stream().map((obj) -> obj.getName()).collect(
                    Collectors.joining(",")) + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadatas, node.getName()));
        }
        // The preview copies the first incoming table under this node's name; the replacement
        // expressions from getSpl are not added.
        String incomeVar = incomeNodes.get(0).getName();

        stringBuffer.append(">" + getName() + "=" + incomeVar + "\n");
        stringBuffer.append("return " + getName());

        return stringBuffer.toString();
    }

    /**
     * Settings for one replacement. newStrField wins over setBlank, which wins over newStr, while
     * useRegex, equal and caseSensitive choose how oldStr is matched.
     */
    @Data
    public static class ReplaceConfig {
        //替换字段
        private String valueField;
        //目标字段
        private String targetField;
        //是否是正则表达式
        private boolean useRegex = false;
        //旧的子字符串
        private String oldStr;
        //将旧的子字符串替换为新的字符串
        private String newStr;
        //是否全部设置为空值，默认为false
        private boolean setBlank = false;
        //从字段中取新字符串
        private String newStrField;
        //是否完全相等
        private boolean equal = false;
        //是否区分大小写
        private boolean caseSensitive = false;
    }
}

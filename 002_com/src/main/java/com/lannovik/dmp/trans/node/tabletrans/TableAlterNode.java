/*
 * Emits script that sets this node's variable to the first input table and then renames, adds and
 * deletes columns on it. The script sits between appendNodeBegin and appendNodeEnd, and
 * excNextNode continues the chain. The three field lists are filled through setters. getSpl and
 * getPreviewSpl derive the same three flags from them, so a change to those checks has to be made
 * in both methods. The script is emitted as assignment, then rename, then alter, so names in the
 * alter step refer to the columns after renaming. getPreviewSpl replays the rename and alter on
 * data rebuilt from the inputs' metadata.
 */
package com.lannovik.dmp.trans.node.tabletrans;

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

@Getter
@Setter
public class TableAlterNode extends Node {

    /**
     * Each entry pairs an existing column (name) with its new name (newName), and is joined as
     * name:newName.
     */
    private List<Field> renameFields=new ArrayList<>();
    /**
     * Only name is read for deletions and additions; newName is ignored in both lists.
     */
    private List<Field> deleteFields=new ArrayList<>();
    private List<Field> appendFields=new ArrayList<>();
    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String lastRowPrefix, StringBuffer stringBuffer) {

        // Only the first entry of each list is checked for non-empty names. Later entries with
        // blank names are left out of the join.
        boolean hasRename=renameFields.size() > 0 && StrUtil.isNotEmpty(renameFields.get(0).getName()) && StrUtil.isNotEmpty(renameFields.get(0).getNewName());
        boolean hasAppend=appendFields.size() > 0 && StrUtil.isNotEmpty(appendFields.get(0).getName());
        boolean hasDelete=deleteFields.size() > 0 && StrUtil.isNotEmpty(deleteFields.get(0).getName());

        List<Edge> edgeList=transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, getId());
        // A node with nothing to change, or with no input, logs a failure and registers no
        // variable.
        if (!hasRename && !hasAppend && !hasDelete)
        {
            stringBuffer.append(lastRowPrefix + ">__logData.insert(0,\""+getId()+"\",\""+getName()+"\",\""+getType()+"\",\"失败\",0,0,\"无任何字段修改\")\n");
            return;
        }
        if (incomeNodeIds.isEmpty())
        {
            stringBuffer.append(lastRowPrefix + ">__logData.insert(0,\""+getId()+"\",\""+getName()+"\",\""+getType()+"\",\"失败\",0,0,\"输入序表不存在\")\n");
            return;
        }
        String dsVar = nodeVarMap.get(incomeNodeIds.get(0));
        nodeVarMap.put(getId(),getName());
        appendNodeBegin(stringBuffer,lastRowPrefix);
        // cellName is read from the buffer after appendNodeBegin has written to it, so these two
        // calls must stay in this order. The value is handed on to appendNodeEnd.
        String cellName=TransitionUtil.getCellName(stringBuffer.toString());
        stringBuffer.append(lastRowPrefix + "\t>"+getName()+"="+dsVar+"\n");
        if (hasRename)
        {
            // Entries missing either name are dropped. For example, [(a,x),(b,"")] becomes
            // .rename(a:x).
            stringBuffer.append(lastRowPrefix + "\t>"+getName()+".rename("+renameFields.stream().filter(m->StrUtil.isNotEmpty(m.getName()) && StrUtil.isNotEmpty(m.getNewName())).map(m->m.getName()+":"+m.getNewName()).collect(Collectors.joining(","))+")\n");
        }
        if (hasAppend || hasDelete)
        {
            // Added names come first, followed by a semicolon and the deleted names only when
            // there is a deletion. Append [c,d] with delete [e] gives .alter(c,d;e), append [c]
            // alone gives .alter(c), and delete [e] alone gives .alter(;e).
            String semicolon="";
            if (hasDelete) semicolon=";"; else semicolon="";
            stringBuffer.append(lastRowPrefix + "\t>"+getName()+".alter("+appendFields.stream().map(m->m.getName()).filter(StrUtil::isNotEmpty).collect(Collectors.joining(","))+semicolon+deleteFields.stream().map(m->m.getName()).filter(StrUtil::isNotEmpty).collect(Collectors.joining(","))+")\n");
        }
        // The transition's node data limit and log data limit are forwarded so the closing lines
        // can bound the logged output.
        appendNodeEnd(stringBuffer,lastRowPrefix,cellName,transition.getNodeDataLimit(),transition.getLogDataLimit());
        excNextNode(nodeVarMap,transition,getId(),lastRowPrefix, stringBuffer);

    }

    /**
     * The preview uses the same three checks and returns "" when nothing would change or there is
     * no input. Otherwise it replays rename/alter without indentation on the first rebuilt input.
     */
    @Override
    public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
        boolean hasRename=renameFields.size() > 0 && StrUtil.isNotEmpty(renameFields.get(0).getName()) && StrUtil.isNotEmpty(renameFields.get(0).getNewName());
        boolean hasAppend=appendFields.size() > 0 && StrUtil.isNotEmpty(appendFields.get(0).getName());
        boolean hasDelete=deleteFields.size() > 0 && StrUtil.isNotEmpty(deleteFields.get(0).getName());
        List<Node> nodeList = TransitionUtil.getIncomeNodes(transition, getId());
        // Both checks run before anything is written, so a rejected preview leaves the buffer
        // untouched.
        if (nodeList.isEmpty() || (!hasRename && !hasAppend && !hasDelete)) return "";
        for (Node node:nodeList){
            List<Metadata> metadataList = node.getMetadata();
            stringBuffer.append(">" + node.getName() + "=create("
                    + metadataList.stream().map(m -> m.getName()).collect(Collectors.joining(","))
                    + ")\n");
            stringBuffer.append(TransitionUtil.getInsertDataSpl(metadataList,node.getName()));
        }
        String incomeTableName = nodeList.get(0).getName();
        stringBuffer.append(">" + getName() + "=" + incomeTableName + "\n");
        if (hasRename)
        {
            stringBuffer.append(">"+getName()+".rename("+renameFields.stream().filter(m->StrUtil.isNotEmpty(m.getName()) && StrUtil.isNotEmpty(m.getNewName())).map(m->m.getName()+":"+m.getNewName()).collect(Collectors.joining(","))+")\n");
        }
        if (hasAppend || hasDelete)
        {
            String semicolon="";
            if (hasDelete) semicolon=";"; else semicolon="";
            stringBuffer.append(">"+getName()+".alter("+appendFields.stream().map(m->m.getName()).filter(StrUtil::isNotEmpty).collect(Collectors.joining(","))+semicolon+deleteFields.stream().map(m->m.getName()).filter(StrUtil::isNotEmpty).collect(Collectors.joining(","))+")\n");
        }
        stringBuffer.append("return "+ getName());
        return stringBuffer.toString();
    }

    /**
     * Either name may be null, which the StrUtil checks treat the same as empty.
     */
    @Data
    public static class Field {
        private String name;
        private String newName;
    }
}

/*
 * Emits script that copies the first incoming node's table and runs a randomIDCardNo call whose
 * result is bound to targetField. The call takes the region code, two date arguments and a sex
 * argument. hasBirthdayField decides whether the dates come from a row field or from the fixed
 * minDate and maxDate, and hasSexField decides the same for sex. getSpl logs a failure and stops
 * when targetField is blank. getPreviewSpl rebuilds every incoming table with targetField typed as
 * string and returns a copy of the first one.
 */
package com.lannovik.dmp.trans.node.fieldtrans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Edge;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RandomIdcardnoNode extends Node {

    private String targetField;
    /**
     * This defaults to empty, so when no region is set the first argument is an empty quoted
     * string.
     */
    private String regionCode = "";
    private boolean hasBirthdayField = false;
    private String birthdayField;
    private String minDate;
    private String maxDate;
    private boolean hasSexField = false;
    private String sexField;
    private String sex;

    @Override
    public void getSpl(final Map<String, String> nodeVarMap, final Transition transition, final String prefix, final StringBuffer spl) {
        List<Edge> edges = transition.getEdgeList();
        List<String> nodeIds = TransitionUtil.getIncomeNodeIds(edges, this.getId());

        // This is resolved before the targetField check. The first incoming id is therefore looked
        // up, and get(0) can throw, even when the node then only logs a failure.
        String var = nodeVarMap.get(nodeIds.get(0));

        if(StrUtil.isBlank(targetField)){
            spl.append(prefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"目标字段为空\")\n");
            return;
        }

        // 为本节点的输出结果，即"$temp.mount_ip.format()"中的$temp.mount_ip
        nodeVarMap.put(this.getId(), this.getName());

        appendNodeBegin(spl, prefix);
        String tryCell = TransitionUtil.getCellName(spl.toString());
        spl.append(prefix + "\t>" + this.getName() + "=" + var + "\n");
        spl.append(prefix + "\t>" + this.getName() + ".run(randomIDCardNo(\"" + regionCode + "\",");
        // With a birthday field, the same yyyyMMdd-formatted field expression fills both date
        // slots. Otherwise those slots hold minDate and maxDate as quoted literals.
        if(hasBirthdayField){
            spl.append("string(" + birthdayField + ",\"yyyyMMdd\")," + "string(" + birthdayField + ",\"yyyyMMdd\"),");
        } else {
            spl.append("\"" + minDate + "\",\"" + maxDate + "\",");
        }
        // A sex field is passed unquoted as string(field). Otherwise the configured sex value is
        // inserted as a quoted literal.
        if(hasSexField){
            spl.append("string(" + sexField + ")");
        } else {
            spl.append("\"" + sex + "\"");
        }
        // Take regionCode "R", no birthday or sex field, minDate "20000101", maxDate "20101231",
        // sex "s" and targetField id. The emitted call is
        // .run(randomIDCardNo("R","20000101","20101231","s"):id).
        spl.append("):" + targetField + ")\n");
        appendNodeEnd(spl, prefix, tryCell, transition.getNodeDataLimit(), transition.getLogDataLimit());

        excNextNode(nodeVarMap, transition, this.getId(), prefix, spl);
    }

    @Override
    public String getPreviewSpl(final Transition transition, final int outputNum, final StringBuffer spl) {
        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        if(incomeNodes.size() == 0){
            return "";
        }
        for (Node incomeNode : incomeNodes) {
            List<Metadata> nodeMetas = incomeNode.getMetadata();
            for (Metadata meta : nodeMetas) {
                // The match ignores case. The type is set on the Metadata objects returned by
                // getMetadata, before create and the row insert read them.
                if(meta.getName().equalsIgnoreCase(targetField)){
                    meta.setType("string");
                }
            }
            spl.append(">" + incomeNode.getName() + "=create(" + nodeMetas.stream().map(m->m.getName()).collect(Collectors.joining(",")) + ")\n");
            spl.append(TransitionUtil.getInsertDataSpl(nodeMetas,incomeNode.getName()));
        }
        // Only the first incoming table becomes the result, and the preview does not emit the
        // randomIDCardNo call.
        String incomeVar = incomeNodes.get(0).getName();
        spl.append(">" + this.getName() + "=" + incomeVar + "\n");
        spl.append("return " + this.getName());
        return spl.toString();
    }

    public String getTargetField() {
        return targetField;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public boolean isHasBirthdayField() {
        return hasBirthdayField;
    }

    public String getBirthdayField() {
        return birthdayField;
    }

    public String getMinDate() {
        return minDate;
    }

    public String getMaxDate() {
        return maxDate;
    }

    public boolean isHasSexField() {
        return hasSexField;
    }

    public String getSexField() {
        return sexField;
    }

    public String getSex() {
        return sex;
    }

    public void setTargetField(final String targetField) {
        this.targetField = targetField;
    }

    public void setRegionCode(final String regionCode) {
        this.regionCode = regionCode;
    }

    public void setHasBirthdayField(final boolean hasBirthdayField) {
        this.hasBirthdayField = hasBirthdayField;
    }

    public void setBirthdayField(final String birthdayField) {
        this.birthdayField = birthdayField;
    }

    public void setMinDate(final String minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(final String maxDate) {
        this.maxDate = maxDate;
    }

    public void setHasSexField(final boolean hasSexField) {
        this.hasSexField = hasSexField;
    }

    public void setSexField(final String sexField) {
        this.sexField = sexField;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }
}

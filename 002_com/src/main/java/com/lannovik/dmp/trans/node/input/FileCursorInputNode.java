/*
 * Emits generated script text that opens a text or binary file as a cursor bound to a variable
 * named after the node, plus a preview that fetches up to limit records. The log-row override
 * counts the cursor with a full pass, resets it, then fetches a sample. getSpl wraps cursor
 * creation in the begin and end logging blocks, registers the node and continues to successors.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 
 * 文本输入游标节点
 */
@Getter
@Setter
public class FileCursorInputNode extends Node {

	private String filePath; 
	private String separator; 
	private String fileType = "txt";
	private boolean hasTitle = false;
	
	@Override
	public void appendInsertLogDataLimitDataSpl(StringBuffer stringBuffer, String pre, int limit,int logLimit) {
		// Both branches add a row only while __logData holds fewer than logLimit rows. A limit
		// below 1 logs a count of 0 and no sample, without reading the cursor.
		if(limit<1){
			stringBuffer.append(pre + "\tif __logData.count() < "+logLimit+"\n");
			stringBuffer.append(pre + "\t\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"完成\",0,interval@ms(__beginExecuteTime,now()),\"\")\n");
		}else{
			stringBuffer.append(pre + "\tif __logData.count() < "+logLimit+"\n");
			//使用total一遍算数，不使用insert最后变量做count
			stringBuffer.append(pre + "\t\t>__count=" +this.getName()+".total(count(1))\n");
			//读取完数据后，需要恢复数据
			stringBuffer.append(pre + "\t\t>" +this.getName()+".reset()\n");
			// The sample is the first limit records fetched after the reset, serialized with json.
			stringBuffer.append(pre + "\t\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"完成\",__count,interval@ms(__beginExecuteTime,now()),\"\",json("+this.getName()+".fetch@0("+limit+")))\n");
		}
	}
	
	@Override
	public void getSpl(Map<String, String> nodeVarMap, Transition transition, String pre, StringBuffer stringBuffer) {
		if (StrUtil.isEmpty(filePath)) {
			stringBuffer.append(pre + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"空闲\",null,null,null)\n");
			return;
		}
		filePath=TransitionUtil.getRealStrExp(getFilePath(),"string");
		this.appendNodeBegin(stringBuffer, pre);
		String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
		String option = "";
		// Example: txt with hasTitle gives "@t", txt without it gives no option, and any other
		// type gives "@b".
		if (fileType.equals("txt")) {
			if (hasTitle) {
				option = "@t";
			}
		} else {
			option = "@b";
		}
		nodeVarMap.put(getId(), getName());
		stringBuffer.append(pre + "\t>__file=file(" + getFilePath() + ")\n");
		stringBuffer.append(pre + "\t>" + getName() + "=__file.cursor" + option + "(");
		// Example: separator "|" on a txt file with hasTitle produces cursor@t(;,"|").
		if (fileType.equals("txt") && StrUtil.isNotBlank(separator)) {
			stringBuffer.append(";,\"" + separator + "\"");
		}
		stringBuffer.append(")\n");
		this.appendNodeEnd(stringBuffer, pre, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
		this.excNextNode(nodeVarMap, transition, getId(), pre, stringBuffer);
	}

	@Override
	public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
	    if (StrUtil.isEmpty(filePath)) {
            return "";
        }
		filePath=TransitionUtil.getRealStrExp(getFilePath(),"string");
		String option = "";
		if (fileType.equals("txt")) {
			if (hasTitle) {
				option = "@t";
			}
		} else {
			option = "@b";
		}
		stringBuffer.append(">__file=file(" + getFilePath() + ")\n");
		stringBuffer.append(">__cursor=__file.cursor" + option + "(");
		if (StrUtil.isNotBlank(separator)) {
			stringBuffer.append(";,\"" + separator + "\"");
		}
		stringBuffer.append(")\n");
		// The preview reads through a temporary __cursor and binds only the first limit records to
		// the node name.
		stringBuffer.append(">"+getName()+"=__cursor.fetch(" + limit + ")\n");
		stringBuffer.append("return " + getName() + "\n");
		return stringBuffer.toString();
	}
}

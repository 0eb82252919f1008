/*
 * Emits generated script text that opens a spreadsheet file and imports one sheet into a variable
 * named after the node, plus a preview variant that returns at most limit rows. Both methods build
 * the same import call: an option suffix from the two flags, then the sheet, an optional row range
 * and an optional password. getSpl also wraps the call in the begin and end logging blocks,
 * registers the node in nodeVarMap and continues to successors through excNextNode.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * 
 * Excel输入节点
 */
@Getter
@Setter
public class ExcelInputNode extends Node {
	/**
	 * Reassigned with getRealStrExp's result on each getSpl or preview call, so afterwards the
	 * field holds the converted expression. sheet is treated the same way.
	 */
	private String filePath; 
	private String sheet; 
	private String password;
	/**
	 * Row bounds are written verbatim, and either may be blank. Example: begin "2" with end "10"
	 * gives "2:10"; a blank begin with end "10" gives ":10".
	 */
	private String beginRow; //开始行
	private String endRow;//结束行
	private boolean hasTitle = false;
	private boolean ignoreEmptyRow = false;
	
	@Override
	public void getSpl(Map<String, String> nodeVarMap, Transition transition, String pre, StringBuffer stringBuffer) {
		// Without a file path, only an idle log row is written, and the node stays out of
		// nodeVarMap.
		if (StrUtil.isEmpty(filePath)) {
			stringBuffer.append(pre + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"空闲\",null,null,null)\n");
			return;
		}
		filePath=TransitionUtil.getRealStrExp(getFilePath(),"string");
		sheet=TransitionUtil.getRealStrExp(getSheet(), "string");
		this.appendNodeBegin(stringBuffer, pre);
		String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
		String joinOption = "";
		// Example: both flags set give "@bt", only hasTitle gives "@t", and neither gives no
		// suffix.
		if (ignoreEmptyRow || hasTitle) {
			joinOption += "@";
		}
		if (ignoreEmptyRow) {
			joinOption += "b";
		}
		if (hasTitle) {
			joinOption += "t";
		}
		nodeVarMap.put(getId(), getName());
		stringBuffer.append(pre + "\t>__file=file(" + getFilePath() + ")\n");
		stringBuffer.append(pre + "\t>" + getName() + "=__file.xlsimport" + joinOption + "(;");
		// When the converted sheet is an empty quoted literal, the sheet argument is omitted and
		// only its separating comma is written.
		if ("\"\"".equals(sheet)) {
			stringBuffer.append(",");
		} else {
			stringBuffer.append(sheet + ",");
		}
		if(StrUtil.isNotBlank(this.getBeginRow())){
			stringBuffer.append(this.getBeginRow());
		}
		if(StrUtil.isNotBlank(this.getEndRow())){
			stringBuffer.append(":" + this.getEndRow());
		}
		if(StrUtil.isNotBlank(this.getPassword())){
			stringBuffer.append(";\"" + this.getPassword()+"\"");
		}
		stringBuffer.append(")\n");
		// Clears the temporary file variable once the import line has run.
		stringBuffer.append(pre + "\t>__file=null\n");
		this.appendNodeEnd(stringBuffer, pre, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
		this.excNextNode(nodeVarMap, transition, getId(), pre, stringBuffer);
	}

	@Override
	public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
	    if (StrUtil.isEmpty(filePath)) {
            return "";
        }
		filePath=TransitionUtil.getRealStrExp(getFilePath(),"string");
		sheet=TransitionUtil.getRealStrExp(getSheet(), "string");
		String joinOption = "";
		if (ignoreEmptyRow || hasTitle) {
			joinOption += "@";
		}
		if (ignoreEmptyRow) {
			joinOption += "b";
		}
		if (hasTitle) {
			joinOption += "t";
		}
		
		String spl = ">__file=file(" + getFilePath() + ")\n";
		spl += ">"+getName() + "=__file.xlsimport" + joinOption + "(;";
		if ("\"\"".equals(sheet)) {
			spl += ",";
		} else {
			spl += sheet + ",";
		}
		if(StrUtil.isNotBlank(this.getBeginRow())){
			spl +=this.getBeginRow();
		}
		if(StrUtil.isNotBlank(this.getEndRow())){
			spl += ":" + this.getEndRow();
		}
		if(StrUtil.isNotBlank(this.getPassword())){
			spl += ";\"" + this.getPassword()+"\"";
		}
		spl +=")\n";
		spl +=">__file=null\n";
		// Caps the preview: with limit 50, a 120-row sheet returns rows 1 to 50.
		spl +="return if(" + this.getName() + ".count()>" + limit  + "," + this.getName() + ".m(1:" + limit+ ")," + this.getName() + ")\n";
		return spl;
	}
	
	@EqualsAndHashCode(callSuper = false)
	@Data
	public static class Param {
		private String expression;
	}

}

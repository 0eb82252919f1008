/*
 * Emits generated script text that calls a user-configured script, and also builds a standalone
 * preview script. getSpl waits until every incoming node has a variable in nodeVarMap, wraps the
 * call in the begin and end logging blocks, registers its own name, then continues to successors
 * through excNextNode. getPreviewSpl first recreates each incoming node as a table from its
 * metadata, then emits the same call and a return. Both methods render params the same way, by
 * dataType.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * 
 * 自定义SPL节点，用在输入节点时，没有前驱节点就相当于一个spl
 */
@Getter
@Setter
public class CustSplNode extends Node {

	/**
	 * Arguments placed after the script name in the call, in list order.
	 */
	private List<Param> params = new ArrayList<>();
	/**
	 * Only "table", in any case, changes behaviour: the preview then caps the returned rows at
	 * limit.
	 */
	private String resultType;
	private String spl;

	@Override
	public void getSpl(Map<String, String> nodeVarMap, Transition transition, String pre, StringBuffer stringBuffer) {
		List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
		// Appending nothing while any predecessor lacks an entry in nodeVarMap keeps the call from
		// naming a variable not yet defined. With no incoming edges the loop passes straight
		// through.
		for (String incomeNodeId : incomeNodeIds) {
			if (nodeVarMap.get(incomeNodeId) == null) {
				return;
			}
		}
		// With no script configured, only an idle log row is written. The node is not registered,
		// and no successors are emitted from here.
		if (StrUtil.isEmpty(spl)) {
			stringBuffer.append(pre + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"空闲\",null,null,null)\n");
			return;
		}
		this.appendNodeBegin(stringBuffer, pre);
		String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
		// Registering before the successors are emitted lets them find this node's variable.
		nodeVarMap.put(getId(), getName());
		stringBuffer.append(pre + "\t>" + getName() + "=call (\"" + spl + "\"");
		// Example: spl "s" with params NODE "t1", STRING "abc" and an unlisted type "5" gives call
		// ("s",t1,"abc",5).
		for (Param param : params) {
			String value = param.getValue();
			String dataType = param.getDataType();
			if ("NODE".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",").append(value);
			} else if ("STRING".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",\"").append(value).append("\"");
			} else if ("DATE".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",date(\"").append(value).append("\")");
			} else if ("TIME".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",time(\"").append(value).append("\")");
			} else if ("DATETIME".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",datetime(\"").append(value).append("\")");
			} else if ("BOOLEAN".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",bool(\"").append(value).append("\")");
			} else {
				stringBuffer.append(",").append(value);
			}
		}
		stringBuffer.append(")\n");
		this.appendNodeEnd(stringBuffer, pre, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
		this.excNextNode(nodeVarMap, transition, getId(), pre, stringBuffer);
	}

	@Override
	public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
		if (StrUtil.isEmpty(spl)) {
			return "";
		}
		List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
		Map<String, String> nodeVarMap = new HashMap<>();
		// Each predecessor becomes a table named after it, so NODE params naming it resolve in the
		// preview.
		for (Node node : incomeNodes) {
			List<Metadata> metadata = node.getMetadata();
			stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(obj -> obj.getName()).collect(Collectors.joining(",")) + ")\n");
			stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
			nodeVarMap.put(node.getId(), node.getName());
		}
		stringBuffer.append(">" + getName() + "=call (\"" + spl + "\"");
		for (Param param : params) {
			String value = param.getValue();
			String dataType = param.getDataType();
			if ("NODE".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",").append(value);
			} else if ("STRING".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",\"").append(value).append("\"");
			} else if ("DATE".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",date(\"").append(value).append("\")");
			} else if ("TIME".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",time(\"").append(value).append("\")");
			} else if ("DATETIME".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",datetime(\"").append(value).append("\")");
			} else if ("BOOLEAN".equalsIgnoreCase(dataType)) {
				stringBuffer.append(",bool(\"").append(value).append("\")");
			} else {
				stringBuffer.append(",").append(value);
			}
		}
		stringBuffer.append(")\n");
		// Example: with limit 100, a 150-row table returns rows 1 to 100. A smaller table, or any
		// other resultType, is returned whole.
		if ("table".equalsIgnoreCase(resultType)) {
			stringBuffer.append("return if(" + this.getName() + ".count()>" + limit + "," + this.getName() + ".m(1:" + limit + ")," + this.getName() + ")\n");
		} else {
			stringBuffer.append("return " + this.getName() + "\n");
		}
		return stringBuffer.toString();
	}

	@EqualsAndHashCode(callSuper = false)
	@Data
	public static class Param {
		private String value;
		private String dataType;
	}
}

/*
 * Emits generated script text that reuses another node's result variable under this node's name.
 * getSpl finds the source in nodeVarMap, so the source must have emitted earlier; otherwise a
 * failed log row is written instead. getPreviewSpl recreates the source as a table from its
 * metadata and returns it under this node's name.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * 
 * 输入来源于其他节点
 */
@Getter
@Setter
public class NodeInputNode extends Node {

	/**
	 * Id of the node whose variable is reused, and also its key in nodeVarMap.
	 */
	private String nodeId;

	@Override
	public void getSpl(Map<String, String> nodeVarMap, Transition transition, String pre, StringBuffer stringBuffer) {
		// A blank id means the node is not configured: only an idle log row is written.
		if (StrUtil.isBlank(nodeId)) {
			stringBuffer.append(pre + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"空闲\",null,null,null)\n");
			return;
		}
		String tableVar = nodeVarMap.get(nodeId);
		// The source has no registered variable, so a failed row with a node-not-found message is
		// logged and successors are not emitted.
		if (StrUtil.isBlank(tableVar)) {
			stringBuffer.append(pre + "\t>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType() + "\",\"失败\",null,null,\"选择节点不存在\")\n");
			return;
		}
		// Registered before the successors run, so they can read this node's variable.
		nodeVarMap.put(getId(), getName());
		this.appendNodeBegin(stringBuffer, pre);
		String tryCellName = TransitionUtil.getCellName(stringBuffer.toString());
		stringBuffer.append(pre + "\t>" + getName() + "=" + tableVar + "\n");
		this.appendNodeEnd(stringBuffer, pre, tryCellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
		this.excNextNode(nodeVarMap, transition, getId(), pre, stringBuffer);
	}

	@Override
	public String getPreviewSpl(Transition transition, int limit, StringBuffer stringBuffer) {
		if (StrUtil.isBlank(nodeId)) {
			return "";
		}
		Node node = TransitionUtil.getNodeById(transition.getNodeList(), nodeId);
		List<Metadata> metadata = node.getMetadata();
		// A source with no metadata columns yields an empty preview.
		if (metadata.size() == 0) {
			return "";
		}
		stringBuffer.append(">" + node.getName() + "=create(" + metadata.stream().map(obj -> obj.getName()).collect(Collectors.joining(",")) + ")\n");
		stringBuffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
		String incomeVar = node.getName();
		stringBuffer.append(">" + getName() + "=" + incomeVar + "\n");
		// The return has no row cap, so the preview holds every row that getInsertDataSpl
		// inserted.
		stringBuffer.append("return " + getName());
		return stringBuffer.toString();
	}
}

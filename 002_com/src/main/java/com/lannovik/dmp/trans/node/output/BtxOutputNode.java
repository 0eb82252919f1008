/*
 * Generates script text that exports the first upstream node's table to a file, binary by default
 * and optionally appended. An empty path logs a failure and stops before registering in
 * nodeVarMap, so no downstream nodes are generated. getPreviewSpl writes no file; it rebuilds the
 * incoming tables from their metadata and returns the first one.
 */
package com.lannovik.dmp.trans.node.output;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Getter
@Setter
public class BtxOutputNode extends Node {

	private String filePath;
	/**
	 * append to the existing file
	 */
	private boolean append = false;

	@Override
	public void getSpl(Map<String, String> nodeVarMap, Transition transition, String prefix, StringBuffer buffer) {
		if (StrUtil.isEmpty(filePath)) {
			buffer.append(prefix + "	>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\""
					+ getType() + "\",\"失败\",null,null,\"文件路径为空\")\n");
			return;
		}

		// The path is replaced by the getRealStrExp result and later placed unquoted inside
		// file(...), so it is read as a script expression.
		filePath=TransitionUtil.getRealStrExp(getFilePath(), "string");

		appendNodeBegin(buffer, prefix);

		String cellName = TransitionUtil.getCellName(buffer.toString());

		// The export option is "@b", or "@ba" when append is set.
		String joinOption = "@b";

		if (append) {
			joinOption += "a";
		}

		nodeVarMap.put(getId(), getName());

		List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
		// Only the first incoming edge supplies the data; the variable must already be in
		// nodeVarMap from the upstream node's generation.
		String incomeVar = nodeVarMap.get(incomeNodeIds.get(0));

		buffer.append(prefix + "	>" + getName() + "=" + incomeVar + "\n");
		buffer.append(prefix + "	>__file=file(" + getFilePath() + ")\n");

		// The upstream variable itself is exported, not this node's alias of it.
		buffer.append(prefix + "	>__file.export" + joinOption + "(" + incomeVar + ")\n");
		buffer.append(prefix + "	>__file=null\n");

		appendNodeEnd(buffer, prefix, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

		excNextNode(nodeVarMap, transition, getId(), prefix, buffer);
	}

	@Override
	public String getPreviewSpl(Transition transition, int rows, StringBuffer buffer) {
		// The preview returns empty when there is no path or no incoming node.
		if (StrUtil.isEmpty(filePath)) {
			return "";
		}

		this.filePath = TransitionUtil.getRealStrExp(getFilePath(), "string");

		List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
		if (incomeNodes.size() == 0) {
			return "";
		}

		// Each input is rebuilt from its metadata column names and filled with getInsertDataSpl
		// rows so the preview works without real data.
		for (Node node : incomeNodes) {
			List<Metadata> metadata = node.getMetadata();
			buffer.append(">" + node.getName() + "=create("
					+ metadata.stream().map(obj -> obj.getName()).collect(Collectors.joining(",")) + ")\n");
			buffer.append(TransitionUtil.getInsertDataSpl(metadata, node.getName()));
		}

		String incomeVar = incomeNodes.get(0).getName();

		buffer.append(">" + getName() + "=" + incomeVar + "\n");

		buffer.append("return " + getName());

		return buffer.toString();
	}

	@Data
	public static class Param {
		private String expression;
	}
}

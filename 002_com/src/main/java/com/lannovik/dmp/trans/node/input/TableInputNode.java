/*
 * Generates script text for a node that runs a SQL query against a named datasource. getSpl wraps
 * the query line in appendNodeBegin and appendNodeEnd, registers the node name in nodeVarMap under
 * its id so later nodes can read the result, and then calls excNextNode. getPreviewSpl instead
 * returns a standalone script that connects, fetches a limited number of rows through a cursor,
 * closes both and returns them.
 */
package com.lannovik.dmp.trans.node.input;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Getter
@Setter
public class TableInputNode extends Node {

	private String datasource;

	private String sql;

	private List<Param> params = new ArrayList<Param>();

	@Override
	public void getSpl(Map<String, String> nodeVarMap, Transition transition, String prefix, StringBuffer buffer) {
		// With no datasource or SQL only a status row is logged, and excNextNode is never reached,
		// so no downstream script is generated.
		if (StrUtil.isBlank(getDatasource()) || StrUtil.isBlank(getSql())) {
			buffer.append(prefix + ">__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\"" + getType()
					+ "\",\"空闲\",null,null,null)\n");
		} else {
			// Newlines become spaces so the SQL fits on the single script line built below; the
			// field itself is overwritten.
			sql = sql.replace("\n", " ");

			nodeVarMap.put(getId(), getName());

			appendNodeBegin(buffer, prefix);

			// The cell name is read from the buffer right after appendNodeBegin and before the
			// query line, and is later handed to appendNodeEnd.
			String cellName = TransitionUtil.getCellName(buffer.toString());

			buffer.append(prefix + "	>" + getName() + "=" + getDatasource() + ".query(\"" + TransitionUtil.escapeSplString(getSql()) + "\"");
			// Param expressions go in unquoted, so they are evaluated as script expressions: one
			// param "arg1" yields query("...",arg1).
			for (Param param : params) {
				buffer.append("," + param.getExpression());
			}
			buffer.append(")\n");

			appendNodeEnd(buffer, prefix, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

			excNextNode(nodeVarMap, transition, getId(), prefix, buffer);
		}
	}

	@Override
	public String getPreviewSpl(Transition transition, int rows, StringBuffer buffer) {

		if (StrUtil.isBlank(getDatasource()) || StrUtil.isBlank(getSql())) {
			return "";
		}

		sql = sql.replace("\n", " ");

		String spl = ">__datasource=connect(\"" + getDatasource() + "\")\n";

		spl += ">" + getName() + "=__datasource.cursor(\"" + TransitionUtil.escapeSplString(getSql()) + "\"";
		for (Param param : params) {
			spl += "," + param.getExpression();
		}
		spl += ")\n";

		// rows caps the preview, e.g. rows 10 emits fetch(10).
		spl += ">__data=" + getName() + ".fetch(" + rows + ")\n";

		spl += ">" + getName() + ".close()\n";
		spl += ">__datasource.close()\n";

		spl += "return __data\n";

		return spl;
	}

	@Data
	public static class Param {
		private String expression;
	}

}

/*
 * Generates script text that posts upstream table data to an HTTP API as a signed, name-sorted
 * parameter string. The input variable is looked up in nodeVarMap through the first incoming edge,
 * so the upstream node must already have registered itself there. With forRecord the script loops
 * and sends one request per row with every field as a parameter. Otherwise it sends the whole
 * table as JSON under paramName. getPreviewSpl only rebuilds and returns the upstream data; it
 * never calls the API.
 */
package com.lannovik.dmp.trans.node.output;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionUtil;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Getter
@Setter
public class ApiOutputNode extends Node {

	private String apiUrl;

	private String appKey;

	private String characterSet = "UTF-8";

	private String appSecret;

	private boolean forRecord = false;

	private String paramName;

	@Override
	public void getSpl(Map<String, String> nodeVarMap, Transition transition, String prefix, StringBuffer buffer) {

		// Each validation failure logs a failure row and returns before registering in nodeVarMap,
		// so nothing downstream is generated.
		if (StrUtil.isEmpty(apiUrl)) {
			buffer.append(prefix + "	>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\""
					+ getType() + "\",\"失败\",null,null,\"API地址为空\")\n");
			return;
		}

		// Whole-table mode cannot send without a parameter name, so paramName is required only
		// when forRecord is false.
		if (!isForRecord() && StrUtil.isEmpty(paramName)) {
			buffer.append(prefix + "	>__logData.insert(0,\"" + getId() + "\",\"" + getName() + "\",\""
					+ getType() + "\",\"失败\",null,null,\"整体提交参数名为空\")\n");
			return;
		}

		nodeVarMap.put(getId(), getName());

		appendNodeBegin(buffer, prefix);

		String cellName = TransitionUtil.getCellName(buffer.toString());

		List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(transition.getEdgeList(), getId());
		// Only the first incoming node is used, and any other inputs are ignored.
		String incomeVar = nodeVarMap.get(incomeNodeIds.get(0));

		buffer.append(prefix + "	>" + getName() + "=" + incomeVar + "\n");

		if(isForRecord()) {

			buffer.append(prefix + "	for " + getName());
			// Read after the for line is appended, so this name refers to the loop cell, which
			// serves as the current row and as the target of break and clear.
			String forCellName = TransitionUtil.getCellName(buffer.toString());

			buffer.append(prefix + "	>__row=" + forCellName + "\n");

			buffer.append(prefix + "		>__params=create(name,value)\n");

			buffer.append(prefix + "		>__params.insert(0,\"_APPKEY_\",\"" + appKey + "\")\n");
			// Nonce and timestamp are both the current time as a long.
			buffer.append(prefix + "		>__params.insert(0,\"_NONCE_\",long(now()))\n");
			buffer.append(prefix + "		>__params.insert(0,\"_TS_\",long(now()))\n");

			// Every field of the row is added as a name with its value converted to a string.
			buffer.append(
					prefix + "		>__row.fname().(__name=~,__params.insert(0,__name,string(__row.field(__name))))\n");
			// Sorting by name fixes the order being signed, e.g. _APPKEY_, _NONCE_, _TS_, then
			// field names, joined as "name=value&...". The MD5 of that string plus "&" and
			// appSecret is appended as _SING_.
			buffer.append(prefix + "		>__params=__params.sort(name:1;\"en\")\n");
			buffer.append(prefix + "		>__paramStr=__params.(name / \"=\" / value).concat(\"&\")\n");
			buffer.append(prefix + "		>__SING=md5(__paramStr / \"&" + appSecret + "\")\n");
			buffer.append(prefix + "		>__paramStr=__paramStr / \"&_SING_=\" / __SING\n");

			buffer.append(prefix + "		>__file=httpfile(\"" + apiUrl + "\":\"" + characterSet + "\",__paramStr:\""+characterSet+"\":\"POST\")\n");
			buffer.append(prefix + "		>__result=json(__file.read())\n");

			// A result code of 0 stores the response message in the node's cell, and the same line
			// carries a break out of the row loop.
			buffer.append(prefix + "		if __result.code==0	>" + cellName + "=__result.message)	break " + forCellName
					+ "\n");

			buffer.append(prefix + "	clear " + forCellName + "\n");

			// The temporary variables are set to null after the loop.
			buffer.append(prefix
					+ "	>__row=null	>__name=null	>__params=null	>__paramStr=null	>__file=null	>__SING=null	>__result=null\n");

		}else {

			buffer.append(prefix + "	>__params=create(name,value)\n");

			buffer.append(prefix + "	>__params.insert(0,\"_APPKEY_\",\"" + appKey + "\")\n");
			buffer.append(prefix + "	>__params.insert(0,\"_NONCE_\",long(now()))\n");
			buffer.append(prefix + "	>__params.insert(0,\"_TS_\",long(now()))\n");

			// The whole input table is serialized with json() as the single value of paramName.
			buffer.append(prefix + "	>__params.insert(0,\"" + paramName + "\",json(" + getName() + "))\n");
			buffer.append(prefix + "	>__params=__params.sort(name:1;\"en\")\n");
			buffer.append(prefix + "	>__paramStr=__params.(name / \"=\" / value).concat(\"&\")\n");
			buffer.append(prefix + "	>__SING=md5(__paramStr / \"&" + appSecret + "\")\n");
			buffer.append(prefix + "	>__paramStr=__paramStr / \"&_SING_=\" / __SING\n");

			buffer.append(prefix + "	>__file=httpfile(\"" + apiUrl + "\":\"" + characterSet + "\",__paramStr:\""+characterSet+"\":\"POST\")\n");
			buffer.append(prefix + "	>__result=json(__file.read())\n");
			buffer.append(prefix + "	if __result.code==0	>" + cellName + "=__result.message)\n");

			buffer.append(prefix
					+ "	>__params=null	>__paramStr=null	>__file=null	>__SING=null	>__result=null\n");
		}

		appendNodeEnd(buffer, prefix, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());

		excNextNode(nodeVarMap, transition, getId(), prefix, buffer);
	}

	@Override
	public String getPreviewSpl(Transition transition, int rows, StringBuffer buffer) {

		List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, getId());
		if (incomeNodes.size() == 0) {
			return "";
		}

		// Each incoming node is recreated as an in-memory table from its metadata column names and
		// filled by getInsertDataSpl, e.g. columns id,name give >src=create(id,name).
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
}

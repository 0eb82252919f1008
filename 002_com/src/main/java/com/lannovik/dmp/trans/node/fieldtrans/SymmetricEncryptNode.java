/*
 * Generates script text that copies the first upstream node's dataset into a variable named after
 * this node, then rewrites one field with an encrypt or decrypt call. On a configuration error it
 * instead emits a log row marking the failure. getSpl reads the upstream variable name from
 * nodeVarMap, so the upstream node must have registered it first. It then registers its own name
 * and passes control to excNextNode so later nodes can chain from it. getPreviewSpl only rebuilds
 * the upstream sample data and copies it, without the cipher call.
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

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SymmetricEncryptNode extends Node {

    // 需要转换的字段
    private String valueField;
    // 目标字段
    private String targetField;
    /**
     * Compared case-insensitively with "encrypt"; any other value, including null, selects
     * decryption.
     */
    private String action;
    // 加密算法
    private String algorithm;
    // 密钥来源于某字段
    private boolean keyFromField = false;
    // 密钥
    private String key;
    // 密钥字段
    private String keyField;
    // 密钥是否二进制
    private boolean binaryKey = false;
    // 加（解）密是否二进制
    private boolean binaryEncrypt = false;

    @Override
    public void getSpl(Map<String, String> nodeVarMap, Transition transition, String indentString, StringBuffer spl) {
        // An empty target means the field is rewritten in place. This assignment changes the
        // node's own state, so later calls see the copied name.
        if(StrUtil.isBlank(targetField)){
            targetField = valueField;
        }
        List<Edge> edgeList = transition.getEdgeList();
        List<String> incomeNodeIds = TransitionUtil.getIncomeNodeIds(edgeList, this.getId());
        // Only the first incoming edge is used. A blank source field or a missing upstream node
        // emits a failed-status row into __logData and returns before this node is added to
        // nodeVarMap.
        if(StrUtil.isBlank(valueField) || incomeNodeIds.size() == 0 || StrUtil.isEmpty(incomeNodeIds.get(0))){
            spl.append(indentString + ">__logData.insert(0,"+ "\"" + this.getId() + "\""+ "," + "\"" + this.getName() + "\"" + "," +"\"" + this.getType() + "\"" + "," + "\"失败\"" +  "," + "null,null," + "\"配置错误\"" + ")" + "\n");
            return;
        }
        String incomeNodeVarName = nodeVarMap.get(incomeNodeIds.get(0));
        // 待执行节点的变量名
        nodeVarMap.put(this.getId(), this.getName());
        appendNodeBegin(spl, indentString);
        String cellName = TransitionUtil.getCellName(spl.toString());
        spl.append(indentString + "\t" + ">" + this.getName() + "=" + incomeNodeVarName + "\n");
        // 加密还是解密
        String actionFlag = "";
        // The "@d" suffix turns the emitted call into decryption; for example, action "decrypt"
        // yields encrypt@d(...).
        if(!"encrypt".equalsIgnoreCase(action)){
            actionFlag = "@d";
        }
        // 构建密钥
        if(keyFromField){
            // A key taken from a field is passed as a field reference, wrapped in charencode when
            // the key is binary; a literal key is quoted instead. Either result overwrites the key
            // property.
            if(binaryKey){
                key = "charencode(" + keyField + ")";
            }else{
                key = keyField;
            }
        }else{
            // 默认是字符串
            key = toStringLiteral(key);
        }
        // 共4种场景：1、加密，二进制加密；2、加密，字符串加密(非二进制); 3、解密，二进制解密(对密文解码)；4、解密，字符串解密
        spl.append(indentString + "\t" + ">" + this.getName() + ".run(");
        if("encrypt".equalsIgnoreCase(action)){
            // 加密(默认是字符串加密，即string加密)
            if(binaryEncrypt){
                // 二进制加密(加字段不是string类型，需要转string)
                spl.append("charencode(");
                // Binary encryption wraps the cipher output in charencode; binary decryption
                // instead decodes the stored text with charencode before deciphering it.
                spl.append("encrypt" + actionFlag + "(" + "string(" + valueField + ")" + "," + key + "," + "\"" + algorithm + "\"" + ")");
                spl.append(")");
            }else{
                spl.append("encrypt" + actionFlag + "(" + "string(" + valueField + ")" + "," + key + "," + "\"" + algorithm + "\"" + ")");
            }
        }else{
            // 解密(默认是字符串解密)
            if(binaryEncrypt){
                // 二进制解密(对密文解码，从而转换为实际的源字符串)
                spl.append("encrypt" + actionFlag + "(" + "string(charencode(string(" + valueField + ")))" + "," + key + "," + "\"" + algorithm + "\"" + ")");
            }else{
                spl.append("encrypt" + actionFlag + "(" + "string(" + valueField + ")" + "," + key + "," + "\"" + algorithm + "\"" + ")");
            }
        }
        // The ":target" suffix names the column that receives the result.
        spl.append(":" + targetField + ")" + "\n");
        appendNodeEnd(spl, indentString, cellName, transition.getNodeDataLimit(), transition.getLogDataLimit());
        excNextNode(nodeVarMap, transition, this.getId(), indentString, spl);
    }

    private static String toStringLiteral(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. A null value becomes the quoted text null through String.valueOf.
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public String getPreviewSpl(Transition transition, int previewSize, StringBuffer spl) {
        if(StrUtil.isBlank(targetField)){
            targetField = valueField;
        }

        List<Node> incomeNodes = TransitionUtil.getIncomeNodes(transition, this.getId());
        // Same configuration check as getSpl, but it returns an empty string instead of logging.
        if(StrUtil.isBlank(valueField) || incomeNodes.size() == 0 || StrUtil.isEmpty(incomeNodes.get(0).getId())){
            return "";
        }

        // Each upstream node gets a create statement built from its metadata names, plus insert
        // statements, so the preview runs on sample rows.
        for (Node inNode : incomeNodes) {
            List<Metadata> metadataList = inNode.getMetadata();
            spl.append(">" + inNode.getName() + "=" + "create" + "(" + metadataList.stream().map(metadata -> metadata.getName()).collect(Collectors.joining(",")) + ")\n");
            spl.append(TransitionUtil.getInsertDataSpl(metadataList, inNode.getName()));
        }
        String incomeNodeVarName = incomeNodes.get(0).getName();
        // The preview ends by returning the copied data unchanged; the cipher step is not
        // included.
        spl.append(">" + this.getName() + "=" + incomeNodeVarName + "\n");
        spl.append("return " + this.getName());
        return spl.toString();
    }
}

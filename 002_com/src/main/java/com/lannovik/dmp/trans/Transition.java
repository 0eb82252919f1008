/*
 * Builds an in-memory flow model from saved JSON in a single pass of the constructor. Nodes become
 * concrete Node beans found by reflection, edges and params become beans, and distinct data source
 * names are gathered. The getters return the live lists, so callers read and change the same
 * objects. nodeDataLimit has a setter; logDataLimit keeps its default.
 */
package com.lannovik.dmp.trans;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.enums.SPLParamDataTypeEnum;
import com.lannovik.dmp.trans.node.Node;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 转换流程模型，由保存的流程内容（JSON）解析而来:
 * <pre>
 * {"nodes":  [{"id", "name", "type", "x", "y", "metadata": [{"name", "type"}], 以及该类节点自己的配置项}],
 *  "edges":  [{"id", "sourceNodeId", "targetNodeId"}],
 *  "params": [{"name", "dataType", "defaultValue"}]}
 * </pre>
 * 节点的 type 经 NodeTypeEnum.from 得到枚举（"table-input" 或 "TABLE_INPUT"），对应 trans/node 下各包中的
 * 同名类（TABLE_INPUT -> TableInputNode）；没有对应类的节点被略过。
 */
public class Transition {

    /**
     * Searched in this order, and the first package holding the class wins, so a same-named class
     * in a later package is never loaded.
     */
    private static final String[] NODE_PACKAGES = {"input", "output", "fieldtrans", "tabletrans", "flow"};

    private final List<Node> nodeList = new ArrayList<>();

    private final List<Edge> edgeList = new ArrayList<>();

    private final List<Param> paramList = new ArrayList<>();

    /**
     * 节点用到的数据源名，脚本开头打开、结尾关闭
     */
    private final List<String> dbList = new ArrayList<>();

    /**
     * 日志中每个节点附带的样例数据行数，0 不带数据
     */
    private int nodeDataLimit = 0;

    /**
     * 日志表最大行数
     */
    private int logDataLimit = 10000;

    public Transition(String json) {
        JSONObject content = JSONUtil.parseObj(json);
        JSONArray nodes = content.getJSONArray("nodes");
        if (nodes != null) {
            for (JSONObject nodeJson : nodes.jsonIter()) {
                String typeName = nodeJson.getStr("type");
                // A node with no type gets a null type, which getNodeClass turns into a null
                // class, so the node is skipped.
                NodeTypeEnum type = typeName == null ? null : NodeTypeEnum.from(typeName);
                Class<? extends Node> nodeClass = getNodeClass(type);
                if (nodeClass == null) {
                    continue;
                }
                // A separate copy is taken so removing type leaves the parsed document intact.
                // Dropping the raw type string keeps toBean from binding it, and setType below
                // supplies the enum instead.
                JSONObject properties = JSONUtil.parseObj(nodeJson);
                properties.remove("type");
                Node node = properties.toBean(nodeClass);
                node.setType(type);
                nodeList.add(node);
                // Read from the original node JSON, and only for nodes that got a class. Names are
                // kept in first-seen order, with blanks and repeats skipped: nodes using db1, db2,
                // db1 give [db1, db2].
                String datasource = nodeJson.getStr("datasource");
                if (StrUtil.isNotBlank(datasource) && !dbList.contains(datasource)) {
                    dbList.add(datasource);
                }
            }
        }
        // A missing edges or params array leaves its list empty rather than null.
        List<Edge> edges = content.getBeanList("edges", Edge.class);
        if (edges != null) {
            edgeList.addAll(edges);
        }
        List<Param> params = content.getBeanList("params", Param.class);
        if (params != null) {
            paramList.addAll(params);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Node> getNodeClass(NodeTypeEnum type) {
        if (type == null) {
            return null;
        }
        // Turns the enum name into a class name: TABLE_INPUT becomes table_input, then tableInput,
        // then TableInputNode.
        String simpleName = StrUtil.upperFirst(StrUtil.toCamelCase(type.name().toLowerCase())) + "Node";
        for (String pkg : NODE_PACKAGES) {
            try {
                // Looks under the package of Node, e.g. trans.node.input.TableInputNode. A
                // ClassNotFoundException moves on to the next package, and when no package has the
                // class, null is returned.
                return (Class<? extends Node>) Class.forName(Node.class.getPackage().getName() + "." + pkg + "." + simpleName);
            } catch (ClassNotFoundException e) {
                // 不在这个包里
            }
        }
        return null;
    }

    public List<Node> getNodeList() {
        return nodeList;
    }

    public List<Edge> getEdgeList() {
        return edgeList;
    }

    public List<Param> getParamList() {
        return paramList;
    }

    public List<String> getDbList() {
        return dbList;
    }

    public int getNodeDataLimit() {
        return nodeDataLimit;
    }

    public void setNodeDataLimit(int nodeDataLimit) {
        this.nodeDataLimit = nodeDataLimit;
    }

    public int getLogDataLimit() {
        return logDataLimit;
    }

    /**
     * 流程参数，在脚本开头以默认值（或执行时传入的值）赋值
     */
    @Data
    public static class Param {

        private String name;

        private SPLParamDataTypeEnum dataType;

        private Object defaultValue;
    }
}

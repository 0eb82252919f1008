/*
 * Helpers that TransitionEngine and the nodes use to walk a transition graph and to build SPL
 * text. The graph helpers find nodes by id and follow edges forward or backward, always comparing
 * ids case-insensitively. The text helpers name cells in spreadsheet style, indent script rows and
 * locate the last cell of a script. They also produce sample value expressions, turn raw values
 * into typed literals, escape strings and order nodes by their canvas position.
 */
package com.lannovik.dmp.trans;

import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.trans.node.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 组装transition对象的辅助方法
 */
public class TransitionUtil {
    /**
     * 确定某个节点的流初节点ID
     * @param edgeList
     * @param nodeId
     * @return
     */
    public static List<String> getIncomeNodeIds(List<Edge> edgeList, String nodeId) {// edgeList中是边的列表，nodeId中是某个动作的ID
        List<String> incomeNodeIds=new ArrayList<>();
        for(Edge edge:edgeList){
            if(edge.getTargetNodeId().equalsIgnoreCase(nodeId)){//找到入流字段
                incomeNodeIds.add(edge.getSourceNodeId());//获得流初id
            }
        }
        return incomeNodeIds;
    }

    public static List<Node> getIncomeNodes(Transition transition, String nodeId) {
        List<Node> incomeNodes=new ArrayList<>();
        List<Edge> edgeList=transition.getEdgeList();
        List<Node> nodeList=transition.getNodeList();
        for(Edge edge:edgeList){
            if(edge.getTargetNodeId().equalsIgnoreCase(nodeId)){//找到入流字段
                // The list holds null where an edge's source id matches no node.
                Node sourceNode=getNodeById(nodeList,edge.getSourceNodeId());//获得流初节点
                incomeNodes.add(sourceNode);
            }
        }
        return incomeNodes;
    }

    /**
     * 根据 nodeId 从 nodeList中获取对象实例
     * @param nodeList
     * @param nodeId
     * @return
     */
    public static Node getNodeById(List<Node> nodeList, String nodeId) {
        // Returns the first node whose id equals nodeId ignoring case.
        for(Node node:nodeList){
            if(node.getId().equalsIgnoreCase(nodeId)){
                return node;
            }
        }
        return null;
    }

    /**
     * 获取去路节点
     * @param transition
     * @param nodeId
     * @return
     */
    public static List<Node> getGoingNodes(Transition transition, String nodeId) {
        List<Node> goingNodes=new ArrayList<>();
        List<Edge> edgeList=transition.getEdgeList();
        for(Edge edge:edgeList){
            if(edge.getSourceNodeId().equalsIgnoreCase(nodeId)){
                // The list holds null where an edge's target id matches no node, as in
                // getIncomeNodes.
                Node node=getNodeById(transition.getNodeList(),edge.getTargetNodeId());//获得流末节点
                goingNodes.add(node);
            }
        }
        return goingNodes;
    }


    /**
     * 数字序号转 ABCDEF...
     * @param index
     * @return
     */
    public static String index2ColName(int index) {
        // Converts a zero-based index to a letter name in bijective base 26, so 0 gives A and 25
        // gives Z. For 26 the first pass writes A and leaves index 1. The next pass decrements
        // that to 0 because a letter already exists, giving AA, and 27 gives AB in the same way.
        // Negative input returns null.
        if (index < 0) {
            return null;
        }
        int start=65;//A的ascii码
        String colName="";
        do {
            if (colName.length() > 0) {
                index--;
            }
            int remainder = index % 26;
            colName = ((char) (remainder + start)) + colName;
            index = (index - remainder) / 26;
        } while (index > 0);
        return colName;
    }

    /**
     * Prefixes each row with count tabs and ends it with a newline, dropping the last row, so
     * "a\nb\nc" with count 1 gives "\ta\n\tb\n". split discards trailing empty strings, so a
     * trailing newline does not spare the last real row.
     */
    public static String insertColumns(String spl, int count) {
        String tabs="";
        for(int i=0;i<count;i++){
            tabs+="\t";
        }
        String newSpl="";
        String[] splRows=spl.split("\n");
        for(int i=0;i<splRows.length-1;i++){//不处理最后一行
            String splRow=splRows[i];
            newSpl+=tabs+splRow+"\n";
        }
        return newSpl;
    }

    /**
     * 获取 游标预览 spl 最后一个表达式所在的格子名
     * @param spl
     * @return
     */
    public static String getCellName(String spl){
        // Counts rows not starting with # to get the one-based row number, and counts tab
        // separators in the last such row to get the column. Rows >a=1 and \t>b=2 give B2. split
        // drops trailing empty fields, so tabs at the end of a row are not counted.
        String[] splRows=spl.split("\n");

        int rowNo=0;
        String lastSplRow="";
        //获取最后一行spl语句
        for(String splRow:splRows){
            if(!splRow.startsWith("#")){
                lastSplRow=splRow;
                rowNo++;
            }
        }
        int columnNo=lastSplRow.split("\t").length-1;

        return index2ColName(columnNo)+rowNo;
    }


    /**
     * 根据字段类型返回示例值表达式，未知类型按 string 处理
     * @param type string, int, long, float, decimal, number, date, time, datetime
     * @return
     */
    public static String getValueExpByType(String type) {
        // Comparison ignores case, and a null or unknown type falls back to the quoted string
        // sample.
        if("string".equalsIgnoreCase(type)){
            return "\"a\"";
        }else if("int".equalsIgnoreCase(type)){
            return "int(1)";
        }else if("long".equalsIgnoreCase(type)){
            return "long(10000)";
        }else if("float".equalsIgnoreCase(type)){
            return "float(1.1)";
        }else if("decimal".equalsIgnoreCase(type)){
            return "decimal(1.1)";
        }else if("number".equalsIgnoreCase(type)){
            return "number(1)";
        }else if("date".equalsIgnoreCase(type)){
            return "date(\"2020-01-01\",\"yyyy-MM-dd\")";
        }else if("time".equalsIgnoreCase(type)){
            return "time(\"12:00:00\",\"HH:mm:ss\")";
        }else if("datetime".equalsIgnoreCase(type)){
            return "datetime(\"2020-01-01 12:00:00\",\"yyyy-MM-dd HH:mm:ss\")";
        }else{
            return "\"a\"";
        }
    }

    /**
     *  >tableName.insert(RowIndex=0,exp1,exp2...)
     * @param metadatas
     * @param table
     * @return
     */
    public static String getInsertDataSpl(List<Metadata> metadatas,String table) {
        // Metadata typed string and int with table T gives >T.insert(0,"a",int(1)).
        return ">" + table + ".insert(0," +
                metadatas.stream().map(obj -> getValueExpByType(obj.getType())).collect(Collectors.joining(",")) + ")\n";
    }

    public static String getRealStrExp(String exp,String dataType){
        // Null gives an empty string. A leading = marks a raw expression, returned without the =
        // and without escaping, so =a+1 gives a+1.
        if(exp==null){
            return "";
        }
        if(exp.startsWith("=")){
            return exp.substring(1);
        }
        // Matching is case-sensitive, unlike getValueExpByType, so "String" falls to the default
        // and is returned unquoted. dataType must not be null here, because a switch on a null
        // String throws NullPointerException. For example ab with string gives "ab" in quotes.
        switch (dataType){
            case "string":
                return "\""+escapeSplString(exp)+"\"";
            case "date":
                return "date(\""+escapeSplString(exp)+"\")";
            case "time":
                return "time(\""+escapeSplString(exp)+"\")";
            case "datetime":
                return "datetime(\""+escapeSplString(exp)+"\")";
            default:
                return exp;
        }
    }

    public static String escapeSplString(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes before escaping quotes, the same order TransitionEngine uses.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    /**
     * 按 x,y坐标从小到大排列，特别是可以按先左后右，先上后下的顺序调换节点执行顺序。
     * @param nodes
     */
    public static void sortNodesByXY(List<Node> nodes) {
        // Collections.sort is stable, so nodes with equal coordinates keep their original list
        // order.
        Collections.sort(nodes, new Comparator<Node>() {
            @Override
            public int compare(Node o1,Node o2){
                // Compares by y first and falls back to x only on a tie, giving top-to-bottom then
                // left-to-right order.
                int yCompare=o1.getY()-o2.getY();
                if(yCompare==0){//y相等
                    return o1.getX()-o2.getX();//x小的在前
                }
                return yCompare;//y小的在前
            }
        });
    }


}

/*
 * Builds one SPL script from a Transition and runs it through the embedded esProc JDBC driver,
 * returning the results as DataSetVo objects. executeContext parses the context text,
 * executeTransition turns the Transition into script through getSpl, and executeSpl runs that
 * script. The script opens the data sources, assigns the parameters, creates a __logData table and
 * lets each start node write its part. It then closes the sources and returns null and __logData.
 * getPreviewSpl shares only the parameter step and lets a single node build its preview script.
 */
package com.lannovik.dmp.trans;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.Utils;
import com.lannovik.dmp.enums.SPLParamDataTypeEnum;
import com.lannovik.dmp.trans.node.Node;
import com.lannovik.dmp.vo.DataSetVo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransitionEngine {

    private static final Logger log= LoggerFactory.getLogger(TransitionEngine.class);

    public TransitionEngine() {
    }

    public List<DataSetVo> executeContext(String context) throws Exception {
        Transition transition=new Transition(context);
        return executeTransition(transition);
    }

    public List<DataSetVo> executeTransition(Transition transition) throws Exception {
        String spl=getSpl(transition);
        return executeSpl(spl);
    }

    public List<DataSetVo> executeSpl(String spl) throws Exception {
        // Loads the embedded driver class so DriverManager can resolve the jdbc:esproc:local URL
        // below.
        Class.forName("com.esproc.jdbc.InternalDriver");
        Connection con = null;
        Statement st = null;
        List<DataSetVo> dataSetVoList=new ArrayList<>();
        try {
            con = DriverManager.getConnection("jdbc:esproc:local://");
            st = con.createStatement();
            ResultSet rs = st.executeQuery( "=" + spl);
            if(null==rs){//执行一些没有返回结果的sql，如插入，创建，删除表等，返回结果是null。这类操作视为成功，返回一个空的dataset对象以示区别
                DataSetVo dataSet = new DataSetVo();
                dataSetVoList.add(dataSet);
            }else {
                DataSetVo dataSet = Utils.toDataSet(rs,0);
                dataSetVoList.add(dataSet);
            }

            // Each of the two blocks adds exactly one entry, so a successful run always returns
            // two DataSetVo items. Index 0 holds the first result, or an empty set when it is
            // null. Index 1 holds the next result, or an empty set when there is none.
            if(st.getMoreResults()){
                ResultSet rs2 = st.getResultSet();
                DataSetVo dataSet2 = Utils.toDataSet(rs2,0);
                dataSetVoList.add(dataSet2);
            }else {
                DataSetVo dataSet = new DataSetVo();
                dataSetVoList.add(dataSet);
            }
            return dataSetVoList;

        } catch (Exception e) {
            // Prints the trace and rethrows so callers still see the failure; the finally block
            // closes the statement before the connection.
            e.printStackTrace();
            throw e;
        } finally {
            // closing the statement closes its result sets too
            if (st != null) {
                st.close();
            }
            if (con != null) {
                con.close();
            }
        }
    }


    /**
     * Emits one connect line per name, using the name both as the variable and as the connect
     * argument, so db1 gives >db1=connect("db1"). getSpl places this part first so every node
     * script can use these variables.
     */
    private String getSplDataSourcePart(List<String> dbList) {
        StringBuffer stringBuffer=new StringBuffer();
        for(String datasource:dbList){
            stringBuffer.append(">").append(datasource).append("=connect(\""+datasource+"\")\n");
        }
        return stringBuffer.toString();
    }

    /**
     * Mirror of the connect part, for example >db1.close(). getSpl appends it after all node
     * script, so the connections stay open while the nodes run.
     */
    private String getSplCloseDataSourcePart(List<String> dbList) {
        StringBuffer stringBuffer=new StringBuffer();
        for(String datasource:dbList){
            stringBuffer.append(">").append(datasource).append(".close()\n");
        }
        return stringBuffer.toString();
    }

    /**
     * Writes one assignment line per parameter from its default value. STRING values are escaped
     * and quoted, and DATE, TIME and DATETIME wrap a quoted escaped string in date, time or
     * datetime. A DATE default 2020-01-01 named d gives >d=date("2020-01-01"). Any other type is
     * appended as-is, so a numeric default 5 named n gives >n=5.
     */
    private String getSplParamPart(List<Transition.Param> paramList) {
        StringBuffer stringBuffer=new StringBuffer();
        for(Transition.Param param:paramList){
            stringBuffer.append(">").append(param.getName()).append("=");
            if(SPLParamDataTypeEnum.STRING==param.getDataType()){
                String strValue= (String) param.getDefaultValue();
                // Blank strings skip escaping but are still wrapped in quotes below.
                if(StrUtil.isNotBlank(strValue)){
                    strValue = strValue.replace("\\", "\\\\").replace("\"", "\\\"") ;
                }
                stringBuffer.append("\"").append(strValue).append("\"\n");
            }else if(SPLParamDataTypeEnum.DATE==param.getDataType()){
                stringBuffer.append("date(\"").append(escapeSplString(param.getDefaultValue())).append("\")\n");
            }else if(SPLParamDataTypeEnum.TIME==param.getDataType()){
                stringBuffer.append("time(\"").append(escapeSplString(param.getDefaultValue())).append("\")\n");
            }else if(SPLParamDataTypeEnum.DATETIME==param.getDataType()){
                stringBuffer.append("datetime(\"").append(escapeSplString(param.getDefaultValue())).append("\")\n");
            }else {
                stringBuffer.append(param.getDefaultValue()).append("\n");
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslash just added for each quote. For example a"b becomes a\"b, and null stays null. It
     * takes Object so that enum values such as a node type are escaped by their name.
     */
    private static String escapeSplString(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * Assembles the script in a fixed order: connections, parameters, the eight-column __logData
     * table, start-node script, connection closes and the final return. nodeVarMap starts empty
     * and is handed to every node.getSpl call so they share one node-id to variable-name map.
     */
    public String getSpl(Transition transition){
        Map<String,String> nodeVarMap=new HashMap<>(); //  <节点id,节点变量名>
        StringBuffer stringBuffer=new StringBuffer();

        List<String> dbList=transition.getDbList();
        String splDataSourcePart=getSplDataSourcePart(dbList);
        stringBuffer.append(splDataSourcePart);

        List<Transition.Param> paramList=transition.getParamList();
        String splParamPart=getSplParamPart(paramList);
        stringBuffer.append(splParamPart);

        stringBuffer.append(">__logData=create(nodeId,nodeName,nodeType,nodeState,nodeDataCount,executionDuration,message,data)")
                .append("\n");
        List<Node> nodeList = transition.getNodeList();
        // Sorts the list from getNodeList in place, so start nodes are emitted top to bottom, then
        // left to right.
        TransitionUtil.sortNodesByXY(nodeList);// 按 Y,X 从小到大 排序
        List<Edge> edgeList=transition.getEdgeList();
        for(Node node:nodeList){
            NodeTypeEnum type=node.getType();
            List<String> incomeNodeIds= TransitionUtil.getIncomeNodeIds(edgeList, node.getId());

            //开始节点
            if(incomeNodeIds.size()==0){
                if(type.isBegin()){
                    node.getSpl(nodeVarMap,transition,"",stringBuffer);
                }else{
                    // A start node whose type cannot begin a flow yields just one __logData row at
                    // position 0. The row has the idle state, a null count and duration, and an
                    // empty message.
                    stringBuffer.append(">__logData.insert(0,\""+escapeSplString(node.getId())+"\",\""+escapeSplString(node.getName())+"\",\""+escapeSplString(node.getType())+"\",\"空闲\",null,null,\"\")\n");
                }

            }
        }
        String closeDataSourcePart= getSplCloseDataSourcePart(dbList);
        stringBuffer.append(closeDataSourcePart);

        stringBuffer.append("return null,__logData\n");
        return stringBuffer.toString();
    }

    /**
     * 获取节点的preview spl
     * @param transition
     * @param nodeId
     * @param limit 要返回的结果行数
     * @return
     */
    public String getPreviewSpl(Transition transition, String nodeId,int limit) {
        // Only parameter lines are prepared here; no connection or __logData lines come before the
        // node's preview script. nodeId must match a node, because the lookup result is used
        // without a null check.
        StringBuffer stringBuffer=new StringBuffer();
        List<Transition.Param> paramList=transition.getParamList(); //添加变量名
        String splParamPart=getSplParamPart(paramList);
        stringBuffer.append(splParamPart);

        Node node= TransitionUtil.getNodeById(transition.getNodeList(),nodeId);//获取某一个动作
        return node.getPreviewSpl(transition,limit,stringBuffer);
    }

}

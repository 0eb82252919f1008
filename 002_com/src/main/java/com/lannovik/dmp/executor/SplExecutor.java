/*
 * Runs an esProc script through the in-process esProc JDBC driver and turns its result set into
 * the requested return type. execute reads the parameters the script declares and fills each one
 * from the caller's map, using null and logging a warning when a value is absent. It then builds a
 * call statement with one placeholder per parameter through prepareCallsArg, binds the values by
 * name and runs the statement on a connection from getConnection. The result set becomes a data
 * set, a list of rows, the first row, or the first column's value. Driver-loading and SQL failures
 * are logged and rethrown as RuntimeException.
 */
package com.lannovik.dmp.executor;

import cn.hutool.core.collection.CollectionUtil;

import com.esproc.jdbc.JDBCUtil;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.vo.DataSetVo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.beetl.core.util.ArrayMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 调用集算器(esProc)脚本的执行器
 */
@Component("splExecutor")
public class SplExecutor implements IExecutor{
    private static final Logger log = LoggerFactory.getLogger(SplExecutor.class);

    @Override
    public String getName() {
        return "spl";
    }

    @Override
    public Object execute(ExecutorOptions executorOptions) {

        // 用户传过来的参数, 集算器脚本需要但用户没有传的参数会被设置为null
        final Map<String, Object> userParamMap = Optional.ofNullable(executorOptions.getParam()).orElse(new HashMap<>());
        // esproc script name
        final String splName = executorOptions.getScript();
        final ReturnTypeEnum returnTypeEnum = executorOptions.getReturnType();
        final Integer limit = executorOptions.getLimit();
        // The connection is closed by try-with-resources once the result is built, including on
        // early returns and exceptions.
        try (final Connection conn = getConnection();) {
            // 获取集算器脚本的参数
            final ParamList splParamList = (ParamList) JDBCUtil.getSplParams(splName).getRecord(1).getFieldValue("PARAM_LIST");
            // 脚本实际执行需要的参数 其中的值从userParamMap而来
            final Map<String, Object> splParamMap = new ArrayMap<>();
            final List<String> missingParams = new ArrayList<>();
            // A null parameter list leaves the map empty, so the call is built with no
            // placeholders.
            for (int i = 0; splParamList != null && i < splParamList.count(); i++) {
                final Param param = splParamList.get(i);
                final String name = param.getName();
                // A key that is present but mapped to null is treated the same as an absent key.
                if (userParamMap.get(name) == null) {
                    missingParams.add(name);
                    splParamMap.put(name, null);
                } else {
                    splParamMap.put(name, userParamMap.get(name));
                }
            }
            if (!missingParams.isEmpty()) {
                String params = CollectionUtil.join(missingParams, ",");
                log.warn("调用" + splName + "脚本时缺少参数:" + params + ", 这些参数将设置为null");
            }
            // The placeholder count equals the number of declared parameters, e.g. a script
            // declaring a and b yields call name(?,?).
            final int argCount = splParamMap.size();
            String script = prepareCallsArg(splName, argCount);
            CallableStatement st = conn.prepareCall(script);
            for (Map.Entry<String, Object> entry : splParamMap.entrySet()) {
                // Binds by parameter name, not by position.
                st.setObject(entry.getKey(), entry.getValue());
            }
            st.execute();
            ResultSet rs = st.getResultSet();
            // A script that produces no result set returns null before the return type is looked
            // at, so non-VOID types also yield null in that case.
            if(rs == null){
                return null;
            }
            switch (returnTypeEnum) {
                case VOID:
                    return null;
                case DATASET:
                    return Utils.toDataSet(rs, limit);
                // MAP gives the first row of the limited data set, or an empty map when there are
                // no rows.
                case MAP:
                    DataSetVo dataSetVo = Utils.toDataSet(rs, limit);
                    if(dataSetVo.getDatas().isEmpty()){
                        return new HashMap<>();
                    }else{
                        return dataSetVo.getDatas().get(0);
                    }
                case LIST:
                    DataSetVo dataSetVoOfList = Utils.toDataSet(rs, limit);
                    return dataSetVoOfList.getDatas();
                // Any other return type yields the first column of the first row, or null when the
                // set has no rows.
                default:
                    Object obj = null;
                    if(rs.next()){
                        obj = rs.getObject(1);
                    }
                    rs.close();
                    return obj;
            }
        } catch (ClassNotFoundException e) {
            log.error("没有找到驱动程序,缺少驱动包", e);
            throw new RuntimeException(e);
        } catch (SQLException e) {
            log.error("调用集算器脚本错误", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * 获取集算器连接
     */
    private static Connection getConnection() throws ClassNotFoundException, SQLException {
        // Loading the driver class registers it with DriverManager; a missing driver surfaces as
        // ClassNotFoundException, which execute logs and wraps.
        Class.forName("com.esproc.jdbc.InternalDriver");
        return DriverManager.getConnection("jdbc:esproc:local://");
    }

    /**
     * Builds the JDBC call text: name "rpt" with argCount 3 gives "call rpt(?,?,?)", and argCount
     * 0 gives "call rpt()".
     */
    private static String prepareCallsArg(String name, int argCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("call ").append(name)
                .append("(");
        for (int i = 0; i < argCount; i++) {
            if (i == 0) {
                sb.append("?");
            } else {
                sb.append(",?");
            }
        }
        sb.append(")");
        return sb.toString();
    }
}

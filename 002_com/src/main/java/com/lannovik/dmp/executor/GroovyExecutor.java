/*
 * Compiles a Groovy source string on every call, invokes its process method with the parameter
 * map, and shapes the result by the requested return type. VOID discards the result, DATASET turns
 * it into a DataSetVo with column descriptors and row maps, and any other type returns the
 * script's object unchanged. For DATASET, the code first serializes the result to JSON to check
 * whether it is a list.
 */
package com.lannovik.dmp.executor;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.vo.ColumnInfo;
import com.lannovik.dmp.vo.DataSetVo;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.springframework.stereotype.Component;

/**
 * Groovy脚本执行器
 */
@Component("groovyExecutor")
public class GroovyExecutor implements IExecutor {

    @Override
    public String getName() {
        return "groovy";
    }

    @Override
    public Object execute(ExecutorOptions executorOptions) throws Exception {
        String script = executorOptions.getScript();
        Map<String, Object> param = executorOptions.getParam();
        ReturnTypeEnum returnTypeEnum = executorOptions.getReturnType();
        Integer limit = executorOptions.getLimit();
        CompilerConfiguration config = new CompilerConfiguration();
        config.setSourceEncoding("UTF-8");
        Class<?> groovyClass;
        // The loader uses the thread context class loader as its parent, so script code can refer
        // to application classes. The loader is closed as soon as parsing finishes.
        try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(Thread.currentThread().getContextClassLoader(), config)) {
            groovyClass = groovyClassLoader.parseClass(script);
        }
        GroovyObject groovyObject = (GroovyObject) groovyClass.newInstance();
        // The script class must define a process method that takes one argument, here the
        // parameter map. invokeMethod dispatches by name at run time, so a missing method fails
        // only at this call.
        Object result = groovyObject.invokeMethod("process", new Object[]{param});
        if (returnTypeEnum == ReturnTypeEnum.VOID) {
            return null;
        }
        if (returnTypeEnum == ReturnTypeEnum.DATASET) {
            String jsonStr = JSONUtil.toJsonStr(result);
            if (JSONUtil.isTypeJSONArray(jsonStr)) {
                // 当为列表类型时
                // JSONNull.NULL BigDecimal Integer 单值类型特殊处理
                JSONArray jsonArray = JSONUtil.parseArray(result);
                // An empty list yields a dataset with no rows and no columns set.
                if (jsonArray.isEmpty()) {
                    DataSetVo dataSetVo = new DataSetVo();
                    dataSetVo.setDatas(new ArrayList<>());
                    return dataSetVo;
                } else if (jsonArray.get(0) instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    List<ColumnInfo> columns = new ArrayList<>();
                    // Columns come only from the keys of the first element, so a key that appears
                    // only in later rows gets no column descriptor.
                    jsonObject.forEach(v -> {
                        ColumnInfo columnInfo = new ColumnInfo();
                        columnInfo.setId(v.getKey());
                        columnInfo.setName(v.getKey());
                        columns.add(columnInfo);
                    });
                    List datas = jsonArray.toList(Map.class);
                    // Rows are cut only for a positive limit that is smaller than the row count.
                    // With limit 2 and five rows, the first two rows are kept.
                    if (limit != null && limit > 0 && datas != null && datas.size() > limit) {
                        datas = (List) datas.stream().limit(limit).collect(Collectors.toList());
                    }
                    DataSetVo dataSetVo = new DataSetVo();
                    dataSetVo.setDatas(datas);
                    dataSetVo.setColumns(columns);
                    return dataSetVo;
                } else {
                    DataSetVo dataSetVo = new DataSetVo();
                    Map<String, Object> map = new HashMap<>();
                    // A list of values that are not objects, such as [1,2,3], becomes one row
                    // whose single column Field holds the whole array.
                    map.put("Field", jsonArray);
                    List list = new ArrayList<>();
                    list.add(map);
                    dataSetVo.setDatas(list);
                    ColumnInfo columnInfo = new ColumnInfo();
                    columnInfo.setId("Field");
                    columnInfo.setName("Field");
                    List<ColumnInfo> columns = new ArrayList<>();
                    columns.add(columnInfo);
                    dataSetVo.setColumns(columns);
                    return dataSetVo;
                }
            } else {
                // 当为单值类型或普通对象时 NULL None JSONNull.NULL BigDecimal Integer
                JSONObject jsonObject = JSONUtil.parseObj(result);
                List<ColumnInfo> columns = new ArrayList<>();
                jsonObject.forEach(v -> {
                    ColumnInfo columnInfo = new ColumnInfo();
                    columnInfo.setId(v.getKey());
                    columnInfo.setName(v.getKey());
                    columns.add(columnInfo);
                });
                List datas = new ArrayList<>();
                Map map;
                // If parsing finds no keys, as with an empty map, there are no named fields, so
                // the raw result is wrapped under the single column Field.
                if (columns.isEmpty()) {
                    ColumnInfo columnInfo = new ColumnInfo();
                    columnInfo.setId("Field");
                    columnInfo.setName("Field");
                    columns.add(columnInfo);
                    map = new HashMap();
                    map.put("Field", result);
                } else {
                    // Otherwise the single row is rebuilt from the JSON text. For example, a
                    // result {a:1,b:2} gives columns a and b and one row holding those values.
                    map = JSONUtil.toBean(jsonStr, Map.class);
                }
                datas.add(map);
                DataSetVo dataSetVo = new DataSetVo();
                dataSetVo.setDatas(datas);
                dataSetVo.setColumns(columns);
                return dataSetVo;
            }
        } else {
            return result;
        }
    }

}

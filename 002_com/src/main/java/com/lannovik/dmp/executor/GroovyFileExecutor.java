/*
 * Runs Groovy script files kept in a groovy folder under the working directory, where each script
 * class implements IProcessor. A requested path must stay inside that folder. The compiled class
 * is cached by full path and recompiled only when the file's modification time moves past the
 * cached one. Each call gets a fresh instance, and its result goes through VOID, DATASET or
 * pass-through shaping like the inline executor, except that the row limit applies whenever it is
 * positive.
 */
package com.lannovik.dmp.executor;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.vo.ColumnInfo;
import com.lannovik.dmp.vo.DataSetVo;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Groovy脚本执行器
 */
@Component("groovyFileExecutor")
public class GroovyFileExecutor implements IExecutor {

    /**
     * This loader belongs to each executor instance, while the two cache maps below are static and
     * so shared across instances.
     */
    private final GroovyClassLoader classLoader = new GroovyClassLoader();
    /**
     * The maps are keyed by the full path string before normalization, so "a.groovy" and
     * "./a.groovy" get separate entries.
     */
    private static final Map<String, Class> loadedClass = new HashMap<>();
    private static final Map<String, Long> lastModified = new HashMap<>();

    @Override
    public String getName() {
        return "groovyFile";
    }

    @Override
    public Object execute(ExecutorOptions executorOptions) throws Exception {
        final String path = System.getProperty("user.dir") + File.separator + "groovy" + File.separator;
        String scriptFile = executorOptions.getScript();
        Map<String, Object> param = executorOptions.getParam();
        ReturnTypeEnum returnTypeEnum = executorOptions.getReturnType();
        Integer limit = executorOptions.getLimit();
        // One leading separator is stripped, so the name resolves inside the base folder rather
        // than as an absolute path.
        if (scriptFile.startsWith("/") || scriptFile.startsWith("\\")) {
            scriptFile = scriptFile.substring(1);
        }
        Path basePath = Paths.get(path).toAbsolutePath().normalize();
        Path scriptPath = basePath.resolve(scriptFile).normalize();
        // The normalized path must stay under the base folder. For example, "../app.groovy"
        // normalizes to a sibling of the groovy folder and is rejected.
        if (!scriptPath.startsWith(basePath)) {
            throw new IllegalArgumentException("The script file is outside the groovy folder: " + scriptFile);
        }
        String fullPath = path + scriptFile;
        File groovyFile = new File(fullPath);
        Class<?> groovyClass;
        // A cached class is reused while its recorded timestamp is at least the file's current
        // one. A recorded 1000 with a file time of 1000 reuses the class; an edit that raises the
        // file time to 2000 forces a recompile.
        if (lastModified.get(fullPath) != null && lastModified.get(fullPath) >= groovyFile.lastModified()) {
            groovyClass = loadedClass.get(fullPath);
        } else {
            groovyClass = classLoader.parseClass(groovyFile);
            loadedClass.put(fullPath, groovyClass);
            lastModified.put(fullPath, groovyFile.lastModified());
        }

        // This check runs before instantiation, so a script that does not implement IProcessor
        // fails with a clear message rather than a ClassCastException.
        if (!IProcessor.class.isAssignableFrom(groovyClass)) {
            throw new IllegalArgumentException("The script does not implement the required interface");
        }
        // The script class needs a no-argument constructor. A new instance is made on every call,
        // so script fields keep no state between calls.
        IProcessor scriptInstance = (IProcessor) groovyClass.getDeclaredConstructor().newInstance();
        Object obj = scriptInstance.process(param);
        if (returnTypeEnum == ReturnTypeEnum.VOID) {
            return null;
        }
        if (returnTypeEnum == ReturnTypeEnum.DATASET) {
            String jsonStr = JSONUtil.toJsonStr(obj);
            if (JSONUtil.isTypeJSONArray(jsonStr)) {
                // 当为列表类型时
                // JSONNull.NULL BigDecimal Integer 单值类型特殊处理
                JSONArray jsonArray = JSONUtil.parseArray(obj);
                if (jsonArray.isEmpty()) {
                    DataSetVo dataSetVo = new DataSetVo();
                    dataSetVo.setDatas(new ArrayList<>());
                    return dataSetVo;
                } else if (jsonArray.get(0) instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    List<ColumnInfo> columns = new ArrayList<>();
                    jsonObject.forEach(v -> {
                        ColumnInfo columnInfo = new ColumnInfo();
                        columnInfo.setId(v.getKey());
                        columnInfo.setName(v.getKey());
                        columns.add(columnInfo);
                    });
                    List datas = jsonArray.toList(Map.class);
                    // There is no size check here. The stream limit keeps at most limit rows:
                    // limit 3 on ten rows keeps the first three, and a shorter list is simply
                    // copied.
                    if (limit != null && limit > 0) {
                        datas = (List) datas.stream().limit(limit).collect(Collectors.toList());
                    }
                    DataSetVo dataSetVo = new DataSetVo();
                    dataSetVo.setDatas(datas);
                    dataSetVo.setColumns(columns);
                    return dataSetVo;
                } else {
                    DataSetVo dataSetVo = new DataSetVo();
                    Map<String, Object> map = new HashMap<>();
                    // List elements that are not objects become one row holding the whole array
                    // under the column Field.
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
                JSONObject jsonObject = JSONUtil.parseObj(obj);
                List<ColumnInfo> columns = new ArrayList<>();
                jsonObject.forEach(v -> {
                    ColumnInfo columnInfo = new ColumnInfo();
                    columnInfo.setId(v.getKey());
                    columnInfo.setName(v.getKey());
                    columns.add(columnInfo);
                });
                List datas = new ArrayList<>();
                Map map;
                // An object with no keys after parsing, such as an empty map, is treated as a
                // single value and wrapped under Field.
                if (columns.isEmpty()) {
                    ColumnInfo columnInfo = new ColumnInfo();
                    columnInfo.setId("Field");
                    columnInfo.setName("Field");
                    columns.add(columnInfo);
                    map = new HashMap();
                    map.put("Field", obj);
                } else {
                    // An object with named fields becomes one row, rebuilt from the JSON text.
                    map = JSONUtil.toBean(jsonStr, Map.class);
                }
                datas.add(map);
                DataSetVo dataSetVo = new DataSetVo();
                dataSetVo.setDatas(datas);
                dataSetVo.setColumns(columns);
                return dataSetVo;
            }
        } else {
            return obj;
        }
    }

}

/*
 * Serves lookup lists for the management UI under /manage/dict: the executor types, the SPL and
 * SQL parameter data types, and the data conversion calculators. Each enum-backed list turns every
 * constant, in declaration order, into a map of "value" (the constant name) and "label" (its
 * display label).
 */
package com.lannovik.dmp.controller;

import com.lannovik.dmp.enums.CalculatorEnum;
import com.lannovik.dmp.enums.SPLParamDataTypeEnum;
import com.lannovik.dmp.enums.SQLParamDataTypeEnum;
import com.lannovik.dmp.executor.ExecutorFactory;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "数据字典")
@RequestMapping("/manage/dict")
@RestController("dictController")
public class DictController {
    /**
     * Returns whatever names the executor factory reports; the list is not built in this class.
     */
    @Operation(summary = "接口类型列表")
    @GetMapping("/listExecutor")
    public RespEntity<List<String>> listExecutor() {
        List<String> list = ExecutorFactory.listExecutor();
        return RespEntity.success(list);
    }

    /**
     * SPL parameter types come from SPLParamDataTypeEnum, in its declared order.
     */
    @Operation(summary = "接口SPL参数类型列表")
    @GetMapping("/splParamType")
    public RespEntity<List<Map<String, String>>> listSPLParamDataType() {
        List<Map<String, String>> types = new ArrayList<>();
        for (SPLParamDataTypeEnum dataType : SPLParamDataTypeEnum.values()) {
            // The constant name goes in "value", so a client must send back exactly that name.
            Map<String, String> map = new HashMap<>();
            map.put("value", dataType.name());
            map.put("label", dataType.getLabel());
            types.add(map);
        }
        return RespEntity.success(types);
    }

    /**
     * Same shape as the SPL list, built from SQLParamDataTypeEnum.
     */
    @Operation(summary = "接口SQL参数类型列表")
    @GetMapping("/sqlParamType")
    public RespEntity<List<Map<String, String>>> listSQLParamDataType() {
        List<Map<String, String>> types = new ArrayList<>();
        for (SQLParamDataTypeEnum dataType : SQLParamDataTypeEnum.values()) {
            Map<String, String> map = new HashMap<>();
            map.put("value", dataType.name());
            map.put("label", dataType.getLabel());
            types.add(map);
        }
        return RespEntity.success(types);
    }

    /**
     * Same value and label shape, one entry per CalculatorEnum constant.
     */
    @Operation(summary = "数据转换计算器列表")
    @GetMapping("/listCalculators")
    public RespEntity<List<Map<String, String>>> listCalculators() {
        List<Map<String, String>> types = new ArrayList<>();
        for (CalculatorEnum calculatorEnum : CalculatorEnum.values()) {
            Map<String, String> map = new HashMap<>();
            map.put("value", calculatorEnum.name());
            map.put("label", calculatorEnum.getLabel());
            types.add(map);
        }
        return RespEntity.success(types);
    }
}

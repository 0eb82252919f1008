/*
 * Exposes management endpoints under /manage/datasource for listing, saving, deleting, enabling
 * and test-connecting stored data source configurations. Each handler does at most light input
 * shaping, delegates the work to the injected config service and wraps the outcome in RespEntity.
 * An exception thrown by an argument check or by the service ends the request without a success
 * response.
 */
package com.lannovik.dmp.controller;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据源控制器
 */
@Tag(name = "数据源管理")
@RequestMapping("/manage/datasource")
@RestController("dataSourceController")
public class DataSourceController {
    @Resource
    private DataSourceConfigService dataSourceConfigService;


    @Operation(summary = "列出所有数据源")
    @GetMapping("/allDataSource")
    public RespEntity<List<DataSourceConfigEntity>> list() {
        List<DataSourceConfigEntity> list = dataSourceConfigService.listDataSourceConfig();
        return RespEntity.success(list);
    }

    @Operation(summary = "可用数据源名称列表")
    @GetMapping("/dsNames")
    public RespEntity<List<String>> listDsName() {
        List<DataSourceConfigEntity> list = dataSourceConfigService.listDataSourceConfig();
        // Only configurations whose enabled flag is true are kept, and only their names are
        // returned, in the order the service listed them.
        List<String> dsNames = list.stream().filter(DataSourceConfigEntity::getEnabled).map(DataSourceConfigEntity::getName).collect(Collectors.toList());
        return RespEntity.success(dsNames);
    }

    @Operation(summary = "保存数据源配置信息", description = "<span style='color:red'>如果指定id，则更新</span>")
    @PostMapping("/save")
    public RespEntity<Void> save(@ParameterObject DataSourceConfigEntity dataSourceConfigEntity) {
        String dsName = dataSourceConfigEntity.getName();
        String driver = dataSourceConfigEntity.getDriver();
        String url = dataSourceConfigEntity.getUrl();

        // These three checks run before the service is called, so a config with an empty name,
        // driver or url is never saved. The first empty field found ends the request with an
        // exception that carries its message.
        Assert.notEmpty(dsName, "数据源名称不能为空");
        Assert.notEmpty(driver, "jdbc驱动名称不能为空");
        Assert.notEmpty(url, "jdbc url不能为空");
        // Whether this inserts or updates is decided by the service from the id carried in the
        // entity.
        dataSourceConfigService.saveDataSourceConfig(dataSourceConfigEntity);
        return RespEntity.success();
    }

    @Operation(summary = "删除数据源配置信息")
    @Parameter(name = "dsName", description = "数据源名称", required = true)
    @PostMapping("/delete")
    public RespEntity<Void> delete(String dsName) {
        dataSourceConfigService.deleteDataSourceConfig(dsName);
        return RespEntity.success();
    }

    @Operation(summary = "设置数据源状态")
    @Parameters({
            @Parameter(name = "dsName", description = "数据源名称", required = true),
            @Parameter(name = "enabled", description = "是否启用", required = true),
    })
    @PostMapping("/enabled")
    public RespEntity<Void> setDataSourceEnabled(String dsName,boolean enabled){
        // Both values go straight to the service, with no checks in this handler.
        dataSourceConfigService.setDataSourceEnabled(dsName,enabled);
        return RespEntity.success();
    }

    @Operation(summary = "测试连接配置", description = "<span style='color:red'>返回数据的data属性的数据结构:{'success':true,'msg':'错误信息'}</span>")
    @PostMapping("/testConnect")
    public RespEntity<Map<String, Object>> testConnect(DataSourceConfigEntity dataSourceConfigEntity) {
        String err = dataSourceConfigService.testConnect(dataSourceConfigEntity);
        Map<String, Object> map = new HashMap<>();
        // The service reports success with an empty or null message, and success is derived from
        // that: for example, an err of "" gives success true. msg carries the message unchanged.
        map.put("success", StrUtil.isEmpty(err));
        map.put("msg", err);
        return RespEntity.success(map);
    }

    @Operation(summary = "检查数据源名称是否存在", description = "<span style='color:red'>返回的数据中data为true表示名称存在，false表示不存在</span>")
    @Parameters({
            @Parameter(name = "dsName", description = "数据源名称", required = true),
            @Parameter(name = "id", description = "数据源id", required = false),
    })
    @GetMapping("/existDataSourceName")
    public RespEntity<Boolean> existDataSourceName(@RequestParam("dsName") String dsName, @RequestParam(value = "id", required = false) String id) {
        // id is null when omitted and is passed through together with the name.
        boolean exist = dataSourceConfigService.existDataSourceName(dsName, id);
        return RespEntity.success(exist);
    }
}

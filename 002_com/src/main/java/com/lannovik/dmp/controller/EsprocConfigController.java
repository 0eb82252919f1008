/*
 * Stores and returns the esProc configuration through the service under /manage/esproc. Save binds
 * the entity from request parameters, and get returns the service's single configuration without
 * an identifier.
 */
package com.lannovik.dmp.controller;

import com.lannovik.dmp.entity.EsprocConfigEntity;
import com.lannovik.dmp.service.EsprocConfigService;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 集算器配置
 */
@Tag(name = "集算器配置")
@RequestMapping("/manage/esproc")
@RestController("esprocConfigController")
public class EsprocConfigController {

    /**
     * Every read and write of the configuration goes through this service.
     */
    @Resource
    private EsprocConfigService esprocConfigService;

    @Operation(summary = "保存集算器配置")
    @PostMapping("/save")
    public RespEntity<Void> save(EsprocConfigEntity esprocConfigEntity) {
        esprocConfigService.save(esprocConfigEntity);
        return RespEntity.success();
    }

    /**
     * Takes no parameters and returns whatever configuration the service holds, wrapped as
     * success.
     */
    @Operation(summary = "获取集算器配置")
    @GetMapping("/get")
    public RespEntity<EsprocConfigEntity> get() {
        EsprocConfigEntity esprocConfig = esprocConfigService.getEsprocConfig();
        return RespEntity.success(esprocConfig);
    }
}

/*
 * Exposes the management endpoints under /manage/api/client for saving, looking up, paging,
 * deleting and enabling API clients. Every endpoint delegates to ApiClientService and wraps the
 * result in RespEntity. Saving and the clientExists check share one rule: a name counts as taken
 * only if it belongs to a client with a different id. That lets an update keep its own name while
 * a new client, sent with no id, conflicts with any existing name.
 */
package com.lannovik.dmp.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.entity.ApiClientAttributeEntity;
import com.lannovik.dmp.entity.ApiClientEntity;
import com.lannovik.dmp.service.ApiClientService;
import com.lannovik.dmp.vo.RespEntity;
import com.lannovik.dmp.vo.SaveApiClientParam;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 客户端管理
 */
@RequestMapping("/manage/api/client")
@Tag(name = "客户端管理")
@RestController("apiClientController")
public class ApiClientController {

    @Resource
    private ApiClientService apiClientService;

    @Operation(summary = "新增或更新客户端信息")
    @Parameters(
            @Parameter(name = "attributeList", description = "json对象数组:[ { \"id\": \"JjGze43PnIDP3ujt4ADrf\", \"clientId\": \"msKMkrvVfUeiiklPcXvCd\", \"attrName\": \"name\", \"attrValue\": \"测试client3\" } ]")
    )
    @PostMapping("/save")
    @Validated
    public RespEntity<ApiClientEntity> saveApiClient(@RequestBody SaveApiClientParam saveApiClientParam) {
        String id = saveApiClientParam.getId();
        String name = saveApiClientParam.getName();
        String description = saveApiClientParam.getDescription();
        boolean enabled = saveApiClientParam.getEnabled();
        // Looking up by name before saving enforces unique names; with id "A", a match with id "A"
        // passes (renaming to itself) while a match with id "B" is rejected.
        ApiClientEntity sameName = apiClientService.getApiClientByName(name);
        // For a new client the id is null, so equals(null) is false and any existing holder of the
        // name triggers the error.
        if (sameName != null && !sameName.getId().equals(id)) {
            throw new BizException("名字已存在");
        }


        List<ApiClientAttributeEntity> attributeList = saveApiClientParam.getAttributeList();

        ApiClientEntity apiClientEntity = new ApiClientEntity();
        apiClientEntity.setId(id);
        apiClientEntity.setName(name);
        apiClientEntity.setDescription(description);
        apiClientEntity.setEnabled(enabled);
        apiClientEntity.setAttributeList(attributeList);
        // The entity returned by the service, not the one built here, is sent back, so the caller
        // sees whatever saveOrUpdate produced.
        apiClientEntity = apiClientService.saveOrUpdate(apiClientEntity);
        return RespEntity.success(apiClientEntity);
    }


    @Operation(summary = "客户端名称是否存在")
    @Parameters({
            @Parameter(name = "id", description = "接口id"),
            @Parameter(name = "name", description = "客户端名称")
    })
    @GetMapping("/clientExists")
    public RespEntity<Boolean> clientExists(String id, String name) {
        boolean exists;
        ApiClientEntity client = apiClientService.getApiClientByName(name);
        if (client == null) {
            exists = false;
        } else {
            // Mirrors the save check so a form can validate ahead of time: with id null any match
            // reports true, and a match on the same id reports false.
            exists = !client.getId().equals(id);
        }
        return RespEntity.success(exists);
    }

    @Operation(summary = "查询客户端")
    @GetMapping("/find")
    public RespEntity<Page<ApiClientEntity>> findApiClient(@RequestParam(required = false) String name,
                                                           @RequestParam(required = false) String appKey,
                                                           @RequestParam(required = false) Boolean enabled,
                                                           @RequestParam(required = false, defaultValue = "1") Integer pageNo,
                                                           @RequestParam(required = false, defaultValue = "20") Integer pageSize) {
        // All filters are optional and passed through as given; paging defaults to page 1 with 20
        // rows.
        Page<ApiClientEntity> page = apiClientService.findApiClient(name, appKey, enabled, pageNo, pageSize);
        return RespEntity.success(page);
    }

    @Operation(summary = "删除客户端")
    @PostMapping("/delete")
    public RespEntity<Void> deleteClient(String id) {
        // The id arrives as a plain request parameter rather than a JSON body.
        apiClientService.deleteById(id);
        return RespEntity.success();
    }

    @Operation(summary = "设置启用状态")
    @PostMapping("/setEnabled")
    public RespEntity<Void> setEnabled(String clientId, Boolean enabled) {
        // Only the enabled flag is changed; both values come from request parameters.
        apiClientService.setClientEnabled(clientId, enabled);
        return RespEntity.success();
    }
}

/*
 * Provides REST endpoints under /manage/api/auth that grant APIs to clients and list grants in
 * both directions. Three overloads of saveApiAuthorization each cover a different shape. One
 * grants a single client and API pair with an optional expiry date. One grants one API to a list
 * of clients. One grants a list of APIs to one client. The ID-list endpoints call the same
 * AuthorizationService listing methods as their full-entity counterparts and keep only the ids.
 */
package com.lannovik.dmp.controller;

import com.lannovik.dmp.entity.ApiClientEntity;
import com.lannovik.dmp.entity.ApiInfoEntity;
import com.lannovik.dmp.service.ApiInfoService;
import com.lannovik.dmp.service.AuthorizationService;
import com.lannovik.dmp.vo.ApiGrantToClientsParam;
import com.lannovik.dmp.vo.ApiListGrantToClientParam;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <b>接口授权{@code Controller}</b><br/>
 */
@Tag(name = "接口授权")
@RequestMapping("/manage/api/auth")
@RestController("authorizationController")
public class AuthorizationController {
	@Resource
	private AuthorizationService authorizationService;

	@Resource
	private ApiInfoService apiInfoService;

	@Operation(summary = "保存或更新API授权信息")
	@PostMapping("/saveApiAuthorization")
	public RespEntity<Void> saveApiAuthorization(@RequestParam String clientId, @RequestParam String apiId, @RequestParam(required = false) Date expiryDate){
		// expiryDate is optional; when it is absent, null is handed to the service.
		authorizationService.saveApiAuthorization(clientId, apiId, expiryDate);
		return RespEntity.success();
	}

	@Operation(summary = "接口授权给客户端列表")
	@PostMapping("/apiGrantToClients")
	public RespEntity<Void> saveApiAuthorization(@RequestBody ApiGrantToClientsParam apiGrantToClientsParam){
		// The body is unpacked into an API id and a client id list. The argument order (apiId,
		// list) selects the service overload that grants one API to many clients.
		String apiId = apiGrantToClientsParam.getApiId();
		List<String> clientIdList = apiGrantToClientsParam.getClientIdList();
		authorizationService.saveApiAuthorization(apiId, clientIdList);
		return RespEntity.success();
	}

	@Operation(summary = "接口列表授权给客户端")
	@PostMapping("/apiListGrantToClient")
	public RespEntity<Void> saveApiAuthorization(@RequestBody ApiListGrantToClientParam apiListGrantToClientParam){
		List<String> apiIdList = apiListGrantToClientParam.getApiIdList();
		String clientId = apiListGrantToClientParam.getClientId();
		// Here the order (list, clientId) selects the overload that grants many APIs to one
		// client.
		authorizationService.saveApiAuthorization(apiIdList, clientId);
		return RespEntity.success();
	}

	@Operation(summary = "列出被授权的客户端")
	@GetMapping("/listAuthorizedClients")
	public RespEntity<List<ApiClientEntity>> listAuthorizedClients(@RequestParam String apiId){
		List<ApiClientEntity> list = authorizationService.listAuthorizedClients(apiId);
		return RespEntity.success(list);
	}

	@Operation(summary = "列出被授权的客户端ID")
	@GetMapping("/listAuthorizedClientIds")
	public RespEntity<List<String>> listAuthorizedClientIds(@RequestParam String apiId){
		List<ApiClientEntity> list = authorizationService.listAuthorizedClients(apiId);
		// Projects each authorised client to its id, keeping the order the service returned.
		List<String> idList = list.stream().map(ApiClientEntity::getId).collect(Collectors.toList());
		return RespEntity.success(idList);
	}

	@Operation(summary = "列出客户端所使用的Api信息")
	@GetMapping("/listClientApi")
	public RespEntity<List<ApiInfoEntity>> listClientAuthorization(@RequestParam String clientId){
		List<ApiInfoEntity> list = authorizationService.listClientAuthorization(clientId);
		return RespEntity.success(list);
	}

	@Operation(summary = "列出客户端所使用Api的ID")
	@GetMapping("/listClientApiIds")
	public RespEntity<List<String>> listClientApiIds(@RequestParam String clientId){
		List<ApiInfoEntity> list = authorizationService.listClientAuthorization(clientId);
		// Projects each API granted to the client to its id, keeping the service's order.
		List<String> idList = list.stream().map(ApiInfoEntity::getId).collect(Collectors.toList());
		return RespEntity.success(idList);
	}
}

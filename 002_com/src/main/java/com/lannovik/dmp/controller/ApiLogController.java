/*
 * Serves one paged query over API log entries: the bound filter object goes to ApiLogService, and
 * the returned page is wrapped in RespEntity.
 */
package com.lannovik.dmp.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lannovik.dmp.entity.ApiLogEntity;
import com.lannovik.dmp.service.ApiLogService;
import com.lannovik.dmp.vo.ApiLogParam;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "接口管理")
@RequestMapping("/manage/api/log")
@RestController("apiLogController")
public class ApiLogController {
	@Resource
	private ApiLogService apiLogService;

	@Operation(summary = "查询接口日志")
	@GetMapping("/find")
	public RespEntity<Page<ApiLogEntity>> find(ApiLogParam apiLogParam) {
		// Falls back to an empty default filter, so the service never receives a null parameter
		// object.
		apiLogParam = Optional.ofNullable(apiLogParam).orElse(new ApiLogParam());
		Page<ApiLogEntity> page = apiLogService.find(apiLogParam);
		return RespEntity.success(page);
	}

}

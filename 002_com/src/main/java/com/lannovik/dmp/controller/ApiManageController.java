/*
 * Provides REST endpoints under /manage/api for API definitions: saving, deleting, enabling, paged
 * searching, checking whether a path or a name is taken, and listing the parameters of an SPL
 * script. Saving and the path check both normalise the path the same way before use, so stored
 * paths and lookups agree. Other handlers delegate to ApiInfoService and wrap the result in
 * RespEntity. The SPL parameter listing talks to a local esProc JDBC connection instead of the
 * service.
 */
package com.lannovik.dmp.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.esproc.jdbc.JDBCUtil;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.lannovik.dmp.service.ApiGroupService;
import com.lannovik.dmp.service.ApiInfoService;
import com.lannovik.dmp.vo.ApiInfoDTO;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <b>Api管理{@code Controller}</b><br/>
 *
 */
@Tag(name = "接口管理")
@RequestMapping("/manage/api")
@RestController("apiManageController")
@Validated
public class ApiManageController {
	@Resource
	private ApiInfoService apiInfoService;
	@Resource
	private ApiGroupService apiGroupService;

	@Operation(
			summary = "新增或更新接口信息",
			requestBody = @RequestBody(
					content = @Content(
							mediaType = "application/json",
							schema = @Schema(implementation = ApiInfoDTO.class)
					)
			)
	)
	@PostMapping("/save")
	public RespEntity<Void> saveApiInfo(@org.springframework.web.bind.annotation.RequestBody ApiInfoDTO apiInfoDTO) {
		// The path is trimmed, given a leading slash if it lacks one, and then loses a single
		// trailing slash or backslash. Example: " api/orders/ " trims to "api/orders/", becomes
		// "/api/orders/", then "/api/orders". Only one trailing character is removed, so "/a//"
		// ends as "/a/", and an input of "/" or "" ends as an empty string.
		String path = apiInfoDTO.getPath().trim();
		//接口地址缺少"/",补上
		if(!path.startsWith("/")) {
			path = "/"+path;
			apiInfoDTO.setPath(path);
		}
		//接口地址结尾带"/"或"\",去掉
		if(path.endsWith("/")||path.endsWith("\\")) {
			path = path.substring(0, path.length()-1);
			apiInfoDTO.setPath(path);
		}
		//设置入参默认值
		if(apiInfoDTO.getParamList()==null) {
			apiInfoDTO.setParamList(new ArrayList<>());
		}
		apiInfoService.saveApiInfo(apiInfoDTO);

		return RespEntity.success();
	}

	@Operation(summary = "删除接口")
	@PostMapping("/deleteApiInfo")
	public RespEntity<Void> deleteApiInfo(String id) {
		apiInfoService.deleteApiInfo(id);
		return RespEntity.success();
	}

	@Operation(summary = "检查接口路径是否存在")
	@Parameters(value = {
			@Parameter(name = "id", description = "接口id", required = true),
			@Parameter(name = "path", description = "接口地址", required = true)
	})
	@GetMapping("/api/checkApiPath")
	public RespEntity<Boolean> checkApiPath(String id, String path) {
		//接口地址缺少"/",补上
		if(!path.startsWith("/")) {
			path = "/"+path;
		}
		//接口地址结尾带"/"或"\",去掉
		if(path.endsWith("/")||path.endsWith("\\")) {
			path = path.substring(0, path.length()-1);
		}
		// Returns false when no API has this path, or when the API that has it is the one being
		// edited; returns true only when a different API already uses the path.
		ApiInfoDTO apiInfo = apiInfoService.getApiInfoByPath(path);
		if(apiInfo==null) {
			return RespEntity.success(false).setMessage("不存在");
		}
		// A new API is sent with an id that does not match any stored one, so for a new API any
		// existing match counts as taken.
		if(id.equals(apiInfo.getId())) {
			//修改
			return RespEntity.success(false).setMessage("不存在");
		}
		return RespEntity.success(true).setMessage("已存在");
	}

	@Operation(summary = "检查接口名称是否存在")
	@GetMapping("/checkApiName")
	public RespEntity<Boolean> checkApiName(String apiName) {
		// Only the first page of 20 is fetched, because only the total matters. Unlike the group
		// and path checks, true here means the name is not found, that is, it is free to use.
		Page<ApiInfoDTO> page = apiInfoService.findApiInfo(null, apiName, null, null, null, null, false, 1, 20);
		if(page.getTotal()==0) {
			return RespEntity.success(true);
		}else {
			return RespEntity.success(false);
		}
	}

	@Operation(summary = "设置接口启用状态")
	@PostMapping("/setEnabled")
	public RespEntity<Void> setEnabled(@RequestParam String id, @RequestParam Boolean enable) {
		apiInfoService.setApiEnabled(id, enable);
		return RespEntity.success();
	}

	@Operation(summary = "查询Api信息")
	@Parameters(value = {
			@Parameter(name = "groupId", description = "分组id.指定后查询该分组下不限制层级的接口"),
			@Parameter(name = "groupIdOnly", description = "是否只按照分组id查询,如果为true,只查询这个分组下的接口."),
	})
	@GetMapping("/find")
	public RespEntity<Page<ApiInfoDTO>> findApiInfo(@RequestParam(required = false) String id, @RequestParam(required = false) String name,
													@RequestParam(required = false) String path, @RequestParam(required = false) String executorName,
													@RequestParam(required = false) Boolean enabled, @RequestParam(required = false) String groupId,
													@RequestParam(required = false, defaultValue = "false") Boolean groupIdOnly,
													@RequestParam(required = false, defaultValue = "1") Integer pageNo, @RequestParam(required = false, defaultValue = "20") Integer pageSize) {

		// Missing filters are passed as null. Paging defaults to page 1 with 20 rows, and
		// groupIdOnly defaults to false.
		Page<ApiInfoDTO> page = apiInfoService.findApiInfo(id, name, path, executorName, enabled, groupId, groupIdOnly, pageNo, pageSize);

		return RespEntity.success(page);
	}

	@Operation(summary = "获取spl参数")
	@GetMapping("/listSplParam")
	public RespEntity<List<Map<String, Object>>> listSplParam(@RequestParam String splName) throws SQLException, ClassNotFoundException {
		Class.forName("com.esproc.jdbc.InternalDriver");
		ParamList paramList;
		// The parameters are read while a local esProc connection is open, and try-with-resources
		// closes it when the block exits.
		try (Connection con = DriverManager.getConnection("jdbc:esproc:local://")) {
			// Takes the PARAM_LIST field of the first record, using index 1.
			paramList = (ParamList) JDBCUtil.getSplParams(splName).getRecord(1).getFieldValue("PARAM_LIST");
		}
		List<Map<String, Object>> list = new ArrayList<>();
		// A null parameter list gives an empty result. Each parameter becomes a map with the keys
		// name, remark and defaultValue, where defaultValue is the parameter's value.
		for(int i=0; paramList!=null && i<paramList.count(); i++) {
			Param param = paramList.get(i);
			Map<String, Object> map = new HashMap<>();
			map.put("name",param.getName());
			map.put("remark",param.getRemark());
			map.put("defaultValue",param.getValue());
			list.add(map);
		}
		return RespEntity.success(list);
	}
}

/*
 * Provides REST endpoints under /manage/api/group for managing a tree of API groups: reading the
 * tree with or without API details, saving a group, checking whether a name is taken, checking
 * whether a group holds APIs, and deleting. Each handler turns request parameters into one call on
 * the injected ApiGroupService and wraps the result in RespEntity. The controller holds no state
 * of its own beyond that service reference. Tree results are tagged with the LIST return type name
 * on the response.
 */
package com.lannovik.dmp.controller;

import com.lannovik.dmp.entity.ApiGroupEntity;
import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.service.ApiGroupService;
import com.lannovik.dmp.vo.FullGroupTreeNode;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <b>Api分组服务</b><br>
 */
@RequestMapping("/manage/api")
@Tag(name = "接口分组管理")
@RestController("apiGroupController")
public class ApiGroupController {
	@Resource
	private ApiGroupService apiGroupService;

	@Operation(summary = "分组树")
	@Parameter(name = "include", description = "是否包含接口信息")
	@GetMapping("/group/tree")
	public RespEntity<List<ApiGroupEntity>> getGroupTree(@RequestParam(required = false, defaultValue = "false") Boolean include) {
		// include falls back to false when the query parameter is absent, so the plain tree comes
		// back without API details unless asked for. The two trailing arguments are always null
		// here.
		List<ApiGroupEntity> list = apiGroupService.getGroupTree(include, null, null);
		return RespEntity.success(list).setReturnType(ReturnTypeEnum.LIST.name());
	}

	@Operation(summary = "分组树(包含api信息)")
	@GetMapping("/group/fullGroupTree")
	public RespEntity<List<FullGroupTreeNode>> getFullGroupTree() {
		List<FullGroupTreeNode> fullGroupTree = apiGroupService.getFullGroupTree();
		return RespEntity.success(fullGroupTree).setReturnType(ReturnTypeEnum.LIST.name());
	}

	@Operation(summary = "保存或更新分组")
	@PostMapping("/group/save")
	public RespEntity<Void> saveApiGroup(
			@Parameter(description = "分组ID") @RequestParam(required = false) String id,
			@Parameter(description = "分组名称") @RequestParam(required = false) String name,
			@Parameter(description = "父级ID") @RequestParam(required = false, defaultValue = "0") String pid) {
		// id is passed through even when it was not sent, leaving the choice between creating and
		// updating to saveApiGroup.
		ApiGroupEntity apiGroup = new ApiGroupEntity();
		apiGroup.setId(id);
		apiGroup.setName(name);
		// When pid is not sent it becomes "0" through the default value; a null pid would be
		// stored as an empty string rather than null.
		apiGroup.setPid(pid==null?"":pid);
		apiGroupService.saveApiGroup(apiGroup);
		return RespEntity.success();
	}

	@Operation(summary = "校验名称是否存在")
	@Parameters(value = {
			@Parameter(name = "id", description = "如果是新增传空字符串"),
			@Parameter(name = "pid", description = "父级id,如果是顶级,传空字符串"),
			@Parameter(name = "name", description = "要验证的名称")
	})
	@GetMapping("/group/exists")
	public RespEntity<Boolean> isExists(String id, String pid, String name) {
		boolean exists = apiGroupService.isExists(id, pid, name);
		// The boolean is the payload; the message only repeats it as text.
		return RespEntity.success(exists).setMessage(exists?"已存在":"不存在");
	}

	@Operation(summary = "检查分组下面是否有接口", description = "包括此分组下面的子节点也检查")
	@GetMapping("/group/hasApiInfo")
	public RespEntity<Boolean> hasApiInfo(String id) {
		boolean b = apiGroupService.hasApiInfo(id);
		return RespEntity.success(b);
	}

	@Operation(summary = "删除分组", description = "递归删除")
	@PostMapping("/group/delete")
	public RespEntity<Void> delete(String id) {
		apiGroupService.delete(id);
		return RespEntity.success();
	}
}

/*
 * Handles module maintenance and the link between roles and modules under /module. Create and
 * update bind a Module from request parameters, and delete takes an id through GET. Both the
 * listing and the trees come from ModuleService. moduleTree first resolves the current user's role
 * ids through RoleService and passes them on to limit the tree, while allModuleTree asks for the
 * full tree. Role-module grants can be read or saved from either side: by role, with a JSON body,
 * or by module, with plain parameters.
 */
package com.syritia.core.controller;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.github.xiaoymin.knife4j.annotations.DynamicParameter;
import com.github.xiaoymin.knife4j.annotations.DynamicParameters;
import com.syritia.core.entity.Module;
import com.syritia.core.service.ModuleService;
import com.syritia.core.service.RoleService;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.ModuleDto;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.RespEntity;
import com.syritia.core.vo.TreeDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模块管理
 *
 */
@Tag(name = "模块管理")
@RestController
@RequestMapping("/module")
public class ModuleController {

    /**
     * Used only by moduleTree to turn the logged-in user's id into role ids.
     */
    @Resource
    private RoleService roleService;
    @Resource
    private ModuleService moduleService;

    @Operation(summary = "更新模块信息", method = "POST" )
    @PostMapping("update")
    public RespEntity<Void> update(Module module){
        moduleService.updateModule(module);

        return RespEntity.ok();
    }

    @Operation(summary = "添加模块信息", method = "POST" )
    @PostMapping("save")
    public RespEntity<Void> save(Module module){
        moduleService.saveModule(module);

        return RespEntity.ok();
    }

    /**
     * Deletion is mapped to GET with the id as a query parameter.
     */
    @Operation(description = "删除模块")
    @GetMapping("deleteModule")
    public RespEntity<Void> deleteModule(String id){
        moduleService.deleteModule(id);

        return RespEntity.ok();
    }

    /**
     * Filters by parentId and moduleName. pageNo and pageSize default to 1 and 10 when they are
     * absent.
     */
    @Operation(description = "获取模块列表")
    @GetMapping("moduleList")
    public RespEntity<PageResult<ModuleDto>> moduleList(String parentId, String moduleName,
                                                        @RequestParam(required = false,defaultValue = "1") Integer pageNo,
                                                        @RequestParam(required = false,defaultValue = "10") Integer pageSize){
        PageResult<ModuleDto> pageResult = moduleService.getModuleList(parentId, moduleName, pageNo, pageSize);

        return RespEntity.ok(pageResult);
    }

    /**
     * The whole module tree, with no role filter applied in this controller.
     */
    @Operation(description = "获取全部模块树")
    @GetMapping("allModuleTree")
    public RespEntity<List<TreeDto>> allModuleTree(){
        List<TreeDto> treeDtoList = moduleService.getModuleTree();

        return RespEntity.ok(treeDtoList);
    }

    /**
     * The module tree limited to the roles of the current Shiro user.
     */
    @Operation(description = "获取模块树")
    @GetMapping("moduleTree")
    public RespEntity<List<TreeDto>> moduleTree(){
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = loginUser.getId();
        // Role ids come from the logged-in user's id, so two users with the same roles receive the
        // same tree.
        List<String> roleIdList = roleService.getRoleIdsByUserId(userId);
        List<TreeDto> treeDtoList = moduleService.getModuleTreeByRole(roleIdList);

        return RespEntity.ok(treeDtoList);
    }

    @Operation(description = "获取角色授权模块列表")
    @GetMapping("moduleIdListByRoleId")
    public RespEntity<List<String>> getModuleIdListByRoleId(String roleId){
        // The service takes a list, so the single roleId is wrapped in one; for example "r1"
        // becomes ["r1"].
        List<String> roleIds = new ArrayList<>();
        roleIds.add(roleId);
        List<String> moduleIdList = moduleService.getModuleIdListByRoleId(roleIds);

        return RespEntity.ok(moduleIdList);
    }

    /**
     * Reads a JSON body holding roleId and a moduleIds array, and passes both to the service to
     * store as that role's modules.
     */
    @Operation(description = "保存角色授权模块列表")
    @DynamicParameters(name = "角色对应的模块",
            properties = {
            @DynamicParameter(name = "roleId", value = "角色id"),
            @DynamicParameter(name = "moduleIds", value = "模块列表")
    })
    @PostMapping("saveRoleModuleByRoleId")
    public RespEntity<Void> saveRoleModuleByRoleId(@RequestBody JSONObject jsonObject){
        String roleId = jsonObject.getStr("roleId");
        JSONArray moduleIds = jsonObject.getJSONArray("moduleIds");
        // Each array element is turned into text with toString, so a mixed array such as [3, "a"]
        // becomes ["3", "a"].
        List<String> moduleList = moduleIds.stream().map(Object::toString).collect(Collectors.toList());
        moduleService.saveRoleModuleByRoleId(roleId, moduleList);

        return RespEntity.ok();
    }

    @Operation(description = "获取模块授权角色列表")
    @GetMapping("RoleIdListBymoduleId")
    public RespEntity<List<String>> getRoleIdListByModuleId(String moduleId){
        List<String> roleIdList = moduleService.getRoleIdListByModuleId(moduleId);

        return RespEntity.ok(roleIdList);
    }

    /**
     * roleIds binds from repeated request parameters; for example roleIds=a&roleIds=b gives {"a",
     * "b"}.
     */
    @Operation(description = "保存模块授权角色列表")
    @PostMapping("saveRoleModuleByModuleId")
    public RespEntity<Void> saveRoleModuleByModuleId(String moduleId, String[] roleIds){
        moduleService.saveRoleModuleByModuleId(moduleId, roleIds);

        return RespEntity.ok();
    }

}

/*
 * Serves role maintenance under /role. It offers create, update and delete, a paged list scoped by
 * organization, an unfiltered list of all roles, a lookup of a user's role ids, and a check on
 * role names. Only roleList reads the Shiro user. When no organ is given, it builds the organ id
 * list from the user's organ and the organs returned by OrganService.getAllSubOrgan, then pages
 * roles through RoleService.
 */
package com.syritia.core.controller;

import cn.hutool.core.util.StrUtil;

import com.syritia.core.BizException;
import com.syritia.core.entity.Organ;
import com.syritia.core.entity.Role;
import com.syritia.core.service.OrganService;
import com.syritia.core.service.RoleService;
import com.syritia.core.service.UserService;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.RespEntity;
import com.syritia.core.vo.RoleDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色管理
 *
 */
@Tag(name = "角色管理")
@RestController
@RequestMapping("/role")
public class RoleController {

    @Resource
    private RoleService roleService;
    @Resource
    private UserService userService;
    @Resource
    private OrganService organService;

    /**
     * Role is bound from request parameters, not from a JSON body.
     */
    @Operation(summary = "更新角色信息", method = "POST" )
    @PostMapping("update")
    public RespEntity<Void> update(Role role){
        roleService.updateRole(role);

        return RespEntity.ok();
    }

    @Operation(summary = "添加角色信息", method = "POST" )
    @PostMapping("save")
    public RespEntity<Void> save(Role role){
        roleService.saveRole(role);

        return RespEntity.ok();
    }

    /**
     * Deletion is mapped to GET with the id as a query parameter.
     */
    @Operation(summary = "删除角色")
    @GetMapping("deleteRole")
    public RespEntity<Void> deleteRole(String id){
        roleService.deleteRole(id);

        return RespEntity.ok();
    }

    /**
     * Pages roles by a list of organ ids and an optional roleName. pageNo and pageSize default to
     * 1 and 10.
     */
    @Operation(summary = "分页获取角色列表")
    @GetMapping("roleList")
    public RespEntity<PageResult<RoleDto>> roleList(String organId, String roleName,
                                                    @RequestParam(required = false,defaultValue = "1") Integer pageNo,
                                                    @RequestParam(required = false,defaultValue = "10") Integer pageSize){
        List<String> organIdList = new ArrayList<>();
        // A blank organId widens the search to the user's organ and its sub-organs, while a given
        // organId searches only that organ and not the organs below it.
        if(StrUtil.isBlank(organId)){
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String userOrganId = loginUser.getOrganId();
            List<Organ> allSubOrgan = organService.getAllSubOrgan(userOrganId);
            // The collected list replaces the empty one created above; for sub-organs B and C
            // under the user's organ A, the list ends up as [B, C, A].
            organIdList = allSubOrgan.stream().map(Organ::getId).collect(Collectors.toList());
            organIdList.add(userOrganId);
        }else {
            organIdList.add(organId);
        }
        PageResult<RoleDto> pageResult = roleService.getPageRoleList(organIdList, roleName, pageNo, pageSize);

        return RespEntity.ok(pageResult);
    }

    @Operation(summary = "获取管辖角色列表")
    @GetMapping("allRoleList")
    public RespEntity<List<RoleDto>> allRoleList(){
        List<RoleDto> roleDtoList = roleService.getRoleList();

        return RespEntity.ok(roleDtoList);
    }

    @Operation(summary = "获取用户角色ID")
    @GetMapping("getRolesByUser")
    public RespEntity<List<String>> getRolesByUser(String userId){
        // A null, empty or whitespace-only userId is rejected before the service is asked for
        // anything.
        if (StrUtil.isBlank(userId)) {
            throw new BizException("userId 不能为空");
        }
        List<String> roleIdList = roleService.getRoleIdsByUserId(userId);

        return RespEntity.ok(roleIdList);
    }

    /**
     * Passes roleId and roleName to the service as given and returns its boolean result unchanged
     * inside RespEntity.
     */
    @Operation(summary = "校验角色名称是否可用")
    @GetMapping("validateRoleName")
    public RespEntity<Boolean> validateRoleName(String roleId, String roleName){
        boolean valid = roleService.validateRoleName(roleId, roleName);

        return RespEntity.ok(valid);
    }

}

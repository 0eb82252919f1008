/*
 * Exposes organization and user maintenance under /sysapi as thin HTTP endpoints. Each endpoint
 * passes its bound parameters straight to OrganService or UserService and wraps the outcome in
 * RespEntity: empty for writes, a list for the two queries. The controller keeps no state, and the
 * order of calls between endpoints does not matter here.
 */
package com.syritia.core.controller;

import com.syritia.core.entity.Organ;
import com.syritia.core.entity.User;
import com.syritia.core.service.OrganService;
import com.syritia.core.service.UserService;
import com.syritia.core.vo.OrganDto;
import com.syritia.core.vo.RespEntity;
import com.syritia.core.vo.UserDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * API控制器
 */
@Tag(name = "SYSAPI")
@RestController
@RequestMapping("/sysapi")
public class ApiController {

    @Resource
    private OrganService organService;

    @Resource
    private UserService userService;

    /**
     * 更新机构信息
     */
    @Operation(summary = "更新机构信息", method="POST")
    @PostMapping("updateOrgan")
    public RespEntity<Void> updateOrgan(Organ organ) {
        // Organ has no @RequestBody, so Spring binds it from form or query parameters by property
        // name; a JSON body would leave its fields unset.
        organService.updateOrgan(organ);
        return RespEntity.ok();
    }

    /**
     * 添加机构信息
     */
    @Operation(summary = "添加机构信息", method="POST")
    @PostMapping("addOrgan")
    public RespEntity<Void> addOrgan(Organ organ) {
        organService.addOrgan(organ);
        return RespEntity.ok();
    }

    @Schema(description = "删除机构")
    @GetMapping("deleteOrgan")
    public RespEntity<Void> deleteOrgan(String id) {
        // Deletion is mapped to GET, so the id arrives in the query string; an absent id reaches
        // the service as null.
        organService.deleteOrgan(id);
        return RespEntity.ok();
    }

    @Schema(description = "获取机构列表")
    @GetMapping("organList")
    public RespEntity<List<OrganDto>> organList(String parentId) {
        // parentId is optional; when it is omitted, null is handed to the service unchanged and
        // the service decides what that lists.
        List<OrganDto> allOrgan = organService.getOrganList(parentId);
        return RespEntity.ok(allOrgan);
    }

    /**
     * 更新用户信息
     */
    @Operation(summary = "更新用户信息", method="POST")
    @PostMapping("updateUser")
    public RespEntity<Void> updateUser(User user) {
        // User is bound from request parameters like Organ above, not from a JSON body.
        userService.updateUser(user);
        return RespEntity.ok();
    }

    /**
     * 添加用户信息
     */
    @Operation(summary = "添加用户信息", method="POST")
    @PostMapping("addUser")
    public RespEntity<Void> addUser(User user) {
        userService.addUser(user);
        return RespEntity.ok();
    }

    @Schema(description = "删除用户")
    @GetMapping("deleteUser")
    public RespEntity<Void> deleteUser(String id) {
        userService.deleteUser(id);
        return RespEntity.ok();
    }

    @Schema(description = "获取用户列表")
    @GetMapping("userList")
    public RespEntity<List<UserDto>> userList(String organId) {
        // organId may be absent, in which case null goes to the service.
        List<UserDto> userDtos = userService.getUserList(organId);
        return RespEntity.ok(userDtos);
    }
}

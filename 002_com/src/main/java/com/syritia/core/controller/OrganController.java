/*
 * Serves organization maintenance under /organ. When the caller gives no parent id, listing and
 * lookups are scoped to the logged-in user's organization. The paged list then covers the ids from
 * getAllSubOrgan for the user's organ plus the user's own organ. subOrganList returns just the
 * user's organ, and organTree is always rooted there. Create, update and delete pass the bound
 * Organ, or its id, straight to OrganService.
 */
package com.syritia.core.controller;

import cn.hutool.core.util.StrUtil;

import com.syritia.core.entity.Organ;
import com.syritia.core.service.OrganService;
import com.syritia.core.service.UserService;
import com.syritia.core.util.OrikaUtil;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.OrganDto;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 机构管理
 *
 */
@Tag(name = "机构管理")
@RestController
@RequestMapping("/organ")
public class OrganController {

    @Resource
    private OrganService organService;
    @Resource
    private UserService userService;

    /**
     * Organ is bound from request parameters, not from a JSON body.
     */
    @Operation(summary = "更新机构信息", method = "POST" )
    @PostMapping("update")
    public RespEntity<Void> update(Organ organ){
        organService.updateOrgan(organ);

        return RespEntity.ok();
    }

    @Operation(summary = "添加机构信息", method = "POST" )
    @PostMapping("save")
    public RespEntity<Void> save(Organ organ){
        organService.saveOrgan(organ);

        return RespEntity.ok();
    }

    /**
     * Deletion is mapped to GET with the id as a query parameter.
     */
    @Operation(description = "删除机构")
    @GetMapping("deleteOrgan")
    public RespEntity<Void> deleteOrgan(String id) {
        organService.deleteOrgan(id);

        return RespEntity.ok();
    }

    /**
     * Has two query paths: with no parentId it lists by a set of organ ids, and with one it uses
     * the service's list-by-parent call.
     */
    @Operation(description = "获取机构列表")
    @GetMapping("organList")
    public RespEntity<PageResult<OrganDto>> organList(String parentId, String organName,
                                                      @RequestParam(required = false,defaultValue = "1") Integer pageNo,
                                                      @RequestParam(required = false,defaultValue = "10") Integer pageSize){
        // Blank means null, empty or whitespace-only, so any of these selects the user-scoped
        // branch.
        if(StrUtil.isBlank(parentId)){
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String userOrganId = loginUser.getOrganId();
            List<Organ> allSubOrgan = organService.getAllSubOrgan(userOrganId);
            // Suppose the user's organ is A and getAllSubOrgan returns B and C; the list becomes
            // [B, C] here, then [B, C, A] after the next line.
            List<String> organIdList = allSubOrgan.stream().map(Organ::getId).collect(Collectors.toList());
            // The user's own organ is appended so that it shows up alongside the organs below it.
            organIdList.add(userOrganId);
            PageResult<OrganDto> pageResult = organService.getOrganList(organIdList,organName, pageNo, pageSize);

            return RespEntity.ok(pageResult);
        }else{
            PageResult<OrganDto> pageResult = organService.getOrganList(parentId, organName, pageNo, pageSize);

            return RespEntity.ok(pageResult);
        }
    }

    /**
     * With no parentId it returns a one-element list holding the user's own organ; with one it
     * returns that parent's organs from getSubOrgan.
     */
    @Operation(description = "获取下级机构")
    @GetMapping("subOrganList")
    public RespEntity<List<OrganDto>> subOrganList(String parentId){
        if(StrUtil.isBlank(parentId)){
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            OrganDto organDto = organService.getOrganById(loginUser.getOrganId());
            List<OrganDto> organDtoList = new ArrayList<>();
            organDtoList.add(organDto);
            return RespEntity.ok(organDtoList);
        }else{
            List<Organ> organList = organService.getSubOrgan(parentId);
            // Organ entities are mapped to OrganDto with OrikaUtil, so this branch returns the
            // same type as the blank branch.
            List<OrganDto> organDtoList = OrikaUtil.mapAsList(organList, OrganDto.class);

            return RespEntity.ok(organDtoList);
        }
    }

    /**
     * Takes no parameters; the root is always the logged-in user's organ id.
     */
    @Operation(description = "获取机构树")
    @GetMapping("organTree")
    public RespEntity<List<TreeDto>> organTree(){
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String parentId = loginUser.getOrganId();
        List<TreeDto> treeDtoList = organService.getOrganTree(parentId);

        return RespEntity.ok(treeDtoList);
    }

}

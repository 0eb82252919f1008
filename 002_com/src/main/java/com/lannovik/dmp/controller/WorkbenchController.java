/*
 * Serves the current user's workbench under /workbench with two paged lists: transitions the user
 * created and transitions shared with the user. Both handlers take the user id from the Shiro
 * subject's LoginUser principal rather than from the request, and both turn a missing groupOnly
 * into false. The first reuses TransitionService.find with the user as creator and strips bulky
 * fields. The second gets a ready-made PageVo from TransAuthService.
 */
package com.lannovik.dmp.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.service.TransAuthService;
import com.lannovik.dmp.service.TransitionService;
import com.lannovik.dmp.vo.PageVo;
import com.lannovik.dmp.vo.RespEntity;
import com.lannovik.dmp.vo.TransSharedWithMeVo;
import com.lannovik.dmp.vo.TransitionEntityVo;
import com.syritia.core.vo.LoginUser;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Optional;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "我的工作台")
@RequestMapping("/workbench")
@RestController("workbenchController")
@NotProguard
public class WorkbenchController {

    @Resource
    private TransAuthService transAuthService;
    @Resource
    private TransitionService transitionService;

    /**
     * 我的转换
     */
    @PostMapping("/myTrans")
    @Operation(summary = "我的转换")
    public RespEntity<PageVo<TransitionEntityVo>> myTrans(String name,
                                                          String groupId,
                                                          Boolean groupOnly,
                                                          Integer pageNo,
                                                          Integer pageSize) {
        // The logged-in user's id serves as the creatorId filter, so a caller cannot list another
        // user's transitions through this endpoint.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = loginUser.getId();
        // Only groupOnly gets a default here; pageNo and pageSize reach the service as null when
        // omitted.
        if(groupOnly == null) groupOnly = false;
        IPage<TransitionEntityVo> page = transitionService.find(name,groupId,userId, groupOnly,pageNo,pageSize);
        // content and spl are cleared on each record of the returned page before it is wrapped, so
        // the list response carries neither field.
        page.getRecords().forEach(v->{
            v.setContent(null);
            v.setSpl(null);
        });
        PageVo<TransitionEntityVo> pageVo = new PageVo<>(page);
        return RespEntity.success(pageVo);
    }


    /**
     * Lists the transitions that other users have shared with the current user, filtered and paged
     * like myTrans.
     */
    @PostMapping("/sharedTrans")
    @Operation(summary = "共享的转换")
    public RespEntity<PageVo<TransSharedWithMeVo>> sharedTrans(String name,
                                                               String groupId,
                                                               Boolean groupOnly,
                                                               Integer pageNo,
                                                               Integer pageSize) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = loginUser.getId();
        // Same null-to-false default as in myTrans, written with Optional.
        groupOnly = Optional.ofNullable(groupOnly).orElse(false);
        // The service returns a finished PageVo, so unlike myTrans no IPage conversion or field
        // clearing happens in this controller.
        PageVo<TransSharedWithMeVo> sharedTrans = transAuthService.getSharedTrans(userId, name, groupId, groupOnly, pageNo, pageSize);
        return RespEntity.success(sharedTrans);
    }
}

/*
 * REST endpoints under /transAuth that store and read the authorization settings of a transition
 * and manage a per-transition lock. Each handler hands its parameters to TransAuthService and
 * wraps the result in RespEntity.success. The controller holds no state of its own beyond the
 * injected service. setLocked also reads the current user id from the Shiro subject's principal,
 * so it needs a logged-in session whose principal is a LoginUser.
 */
package com.lannovik.dmp.controller;

import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.service.TransAuthService;
import com.lannovik.dmp.vo.RespEntity;
import com.lannovik.dmp.vo.TransAuthParamVo;
import com.syritia.core.vo.LoginUser;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 功能描述：转换授权管理
 *
 */
@Tag(name = "转换授权")
@RestController("transAuthController")
@RequestMapping("/transAuth")
@NotProguard
public class TransAuthController  {
    private static final Logger log = LoggerFactory.getLogger(TransAuthController.class);

    @Resource
    private TransAuthService transAuthService;

    /**
     * 保存授权信息
     */
    @Operation(summary = "保存授权", requestBody =
    @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true,
        content = @Content(mediaType = "application/json", schema = @Schema(implementation = TransAuthParamVo.class)))
    )
    @PostMapping(value = "/save", produces = "application/json")
    public RespEntity<Void> save(@RequestBody TransAuthParamVo transAuthParamVo) {
        // JSONUtil.toJsonStr runs as an argument, so the body is serialized whatever the log level
        // is.
        log.debug("保存授权信息：{}", JSONUtil.toJsonStr(transAuthParamVo));
        transAuthService.save(transAuthParamVo);
        return RespEntity.success();
    }

    /**
     * 获取转换的授权信息
     */
    @Operation(summary = "获取转换的授权信息")
    @PostMapping("/getTransAuth")
    public RespEntity<TransAuthParamVo> getTransAuth(String transId) {
        TransAuthParamVo transAuth = transAuthService.getTransAuth(transId);
        return RespEntity.success(transAuth);
    }

    /**
     * 检查是否已被锁定
     */
    @Operation(summary = "检查是否被锁定", description = "如果被锁定返回锁定人的名字，否则返回null")
    @PostMapping("/isLocked")
    public RespEntity<String> isLocked(String transId) {
        // The service's answer goes back as a success payload exactly as returned, null included,
        // so callers must test the payload rather than the response status.
        String isLocked = transAuthService.isLocked(transId);
        return RespEntity.success(isLocked);
    }

    /**
     * 设置转换锁定状态
     */
    @Operation(summary = "设置转换锁定状态", description = "如果返回true，表示锁定成功;否则表示已经被其他人锁定")
    @Parameters({@Parameter(name = "transId", required = true, description = "转换id"), @Parameter(name = "locked", required = true, description = "是否锁定")})
    @PostMapping("/setLocked")
    public RespEntity<Boolean> setLocked(String transId, Boolean locked) {
        // The locking user is taken from the session, not from the request, and the cast holds
        // only when the Shiro principal is a LoginUser.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = loginUser.getId();
        // A positive count becomes true and zero or a negative count becomes false. Both are sent
        // as success responses, so a lock refused because someone else holds it shows up only in
        // the Boolean.
        int count = transAuthService.setLocked(transId, userId, locked);
        if(count > 0){
            return RespEntity.success(true);
        }else{
            return RespEntity.success(false);
        }
    }

}

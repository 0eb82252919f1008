/*
 * Endpoints under /manage/transGroup that save and delete transition groups and return the group
 * tree. Each handler forwards to TransitionGroupService and answers with RespEntity.success. No
 * handler catches exceptions, so service failures reach Spring's error handling.
 */
package com.lannovik.dmp.controller;

import com.lannovik.dmp.entity.TransitionGroupEntity;
import com.lannovik.dmp.service.TransitionGroupService;
import com.lannovik.dmp.vo.RespEntity;
import com.lannovik.dmp.vo.TransitionGroupTreeNode;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 功能描述：数据转换分组
 *
 */

@Tag(name = "数据转换分组")
@RequestMapping("/manage/transGroup")
@RestController("transitionGroupController")
public class TransitionGroupController {
    private static final Logger log = LoggerFactory.getLogger(TransitionGroupController.class);

    @Resource
    private TransitionGroupService transitionGroupService;

    /**
     * 保存分组
     */
    @Operation(summary = "保存分组")
    @PostMapping("/save")
    public RespEntity<Void> save(TransitionGroupEntity transitionGroupEntity) {
        // Without @RequestBody the entity is bound from form or query parameters, not from a JSON
        // body.
        transitionGroupService.save(transitionGroupEntity);
        return RespEntity.success();
    }


    /**
     * 删除分组
     */
    @Operation(summary = "删除分组")
    @PostMapping("/delete")
    public RespEntity<Void> delete(String id) {
        // Only the id is passed on, and what happens to the group's transitions or subgroups
        // depends on the service.
        transitionGroupService.delete(id);
        return RespEntity.success();
    }

    /**
     * 分组树
     */
    @Operation(summary = "分组树")
    @PostMapping("/tree")
    @Parameters({
            @Parameter(name = "isInclude", description = "如果为true表示同时查询出分组下面的转换数据,默认为false")
    })
    public RespEntity<List<TransitionGroupTreeNode>> tree(
            @RequestParam(required = false, defaultValue = "false") Boolean isInclude) {
        // isInclude is false when omitted, so by default the tree is built from groups alone and
        // the flag is passed to the service as given.
        List<TransitionGroupTreeNode> treeNodes = transitionGroupService.getGroupTree(isInclude);
        return RespEntity.success(treeNodes);
    }

}

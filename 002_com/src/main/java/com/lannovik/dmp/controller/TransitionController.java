/*
 * Endpoints under /manage/trans to save, delete, look up, page through, import and run data
 * transitions, mostly forwarding to TransitionService and wrapping results in RespEntity. execute
 * has its own flow: it saves the transition first, then builds a Transition from the saved
 * content, caps node data at 20 rows, has a new TransitionEngine produce the SPL text and runs
 * that SPL through the service. The execution, parameter, metadata and node-data handlers catch
 * every Exception and return RespEntity.failed with its message. The save, delete, lookup, import
 * and paging handlers let exceptions propagate. Paging handlers convert the service's IPage into a
 * PageVo.
 */
package com.lannovik.dmp.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lannovik.dmp.entity.NodeContentEntity;
import com.lannovik.dmp.entity.TransitionEntity;
import com.lannovik.dmp.service.TransitionService;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionEngine;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.vo.DataSetVo;
import com.lannovik.dmp.vo.PageVo;
import com.lannovik.dmp.vo.RespEntity;
import com.lannovik.dmp.vo.TransitionEntityVo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 功能描述：数据转换
 *
 */

@Tag(name = "数据转换")
@RequestMapping("/manage/trans")
@RestController("transitionController")
public class TransitionController {
    /**
     * Only execute logs through this logger; the other handlers that catch exceptions print the
     * stack trace instead.
     */
    private static final Logger log = LoggerFactory.getLogger(TransitionController.class);

    @Resource
    private TransitionService transitionService;

    /**
     * 保存转换
     */
    @Operation(summary = "保存转换")
    @PostMapping("/save")
    public RespEntity<Void> save(@RequestBody TransitionEntity trans) {
        transitionService.save(trans);
        return RespEntity.success();
    }


    /**
     * 获取SPL内容
     */
    @Operation(summary = "获取SPL内容")
    @PostMapping("/getSpl")
    public RespEntity<String> getSpl(@RequestBody String content) throws IOException {
        // The raw request body is passed as a plain string, and an IOException from the service
        // propagates out of the handler.
        String spl = transitionService.getSpl(content);
        return RespEntity.success(spl);
    }

    /**
     * 保存并执行转换
     */
    @Operation(summary = "保存并执行转换")
    @PostMapping("/execute")
    public RespEntity<List> execute(@RequestBody TransitionEntity trans){
        // The save comes before execution, so the transition stays stored even when SPL generation
        // or execution fails afterwards and the client receives a failed response.
        try {
            //先保存
            transitionService.save(trans);

            // 执行
            String content = trans.getContent();

            // A fresh engine is built per request, so no engine state carries over between calls.
            // The row limit is set on the Transition before getSpl is asked for the SPL.
            TransitionEngine transitionEngine = new TransitionEngine();
            Transition transition = new Transition(content);
            transition.setNodeDataLimit(20); //数据条数最多20行
            String spl = transitionEngine.getSpl(transition);
            // The generated SPL is executed by the service, which returns one DataSetVo per result
            // set. These are sent back under the raw List type.
            List<DataSetVo> dataSetVoList = transitionService.executeSpl(spl);
            return RespEntity.success(dataSetVoList);
        } catch (Exception e) {
            log.error("执行转换出错", e);
            // Failures from the save, from parsing the content, from SPL generation or from
            // execution all end here. The client gets the exception message inside a failed
            // RespEntity instead of an HTTP error.
            return RespEntity.failed("执行转换出错："+e.getMessage());
        }
    }

    /**
     * 根据id执行转换
     */
    @Operation(summary = "根据id执行转换")
    @PostMapping("/executeById")
    public RespEntity<DataSetVo> executeById(String id, @RequestParam Map<String,Object> params){
        try{
            // @RequestParam on a Map binds every request parameter, so params also holds the id
            // entry alongside any transition parameters.
            DataSetVo dataSetVo = transitionService.executeTransitionById(id,params);
            return RespEntity.success(dataSetVo);
        }catch (Exception e){
            e.printStackTrace();
            return RespEntity.failed("执行转换出错："+e.getMessage());
        }
    }
    /**
     * 根据id获取转换参数列表
     */
    @Operation(summary = "根据id获取转换参数列表")
    @GetMapping("/getTransParamListById")
    public RespEntity<List> getTransParamListById(String id){
        try{
            // Returns the Transition.Param list of the stored transition with this id. The list is
            // sent under the raw List type.
            List<Transition.Param> paramList = transitionService.getTransitionParamListById(id);
            return RespEntity.success(paramList);
        }catch (Exception e){
            e.printStackTrace();
            return RespEntity.failed("获取转换参数列表出错："+e.getMessage());
        }
    }

    /**
     * 根据id获取节点元数据
     */
    @Operation(summary = "根据id获取节点元数据")
    @PostMapping("/getMetadataById")
    public RespEntity<List> getMetadataById(@RequestBody NodeContentEntity nodeContentEntity){
        try{
            // The node is identified by the posted NodeContentEntity, and the service returns that
            // node's Metadata list.
            List<Metadata> metadata = transitionService.getMetadataById(nodeContentEntity);
            return RespEntity.success(metadata);
        }catch (Exception e){
            e.printStackTrace();
            return RespEntity.failed("获取转换节点元数据出错："+e.getMessage());
        }
    }

    /**
     * 根据id获取输入节点数据
     */
    @Operation(summary = "根据id获取输入节点数据")
    @PostMapping("/getDataByNodeId")
    public RespEntity<DataSetVo> getDataByNodeId(@RequestBody NodeContentEntity nodeContentEntity){
        try{
            // Like getMetadataById, this takes the node description from the JSON body and returns
            // a single DataSetVo for that node.
            DataSetVo dataSetVo = transitionService.getDataByNodeId(nodeContentEntity);
            return RespEntity.success(dataSetVo);
        }catch (Exception e){
            e.printStackTrace();
            return RespEntity.failed("获取转换节点数据出错："+e.getMessage());
        }
    }

    /**
     * 删除转换
     */
    @Operation(summary = "删除转换")
    @PostMapping("/delete")
    public RespEntity<Void> delete(String id) {
        // No exception handling here, so a failed delete reaches Spring's error handling rather
        // than a failed RespEntity.
        transitionService.delete(id);
        return RespEntity.success();
    }

    /**
     * 根据id查询
     */
    @Operation(summary = "根据id查询")
    @GetMapping("/getById")
    public RespEntity<TransitionEntityVo> getById(String id) {
        TransitionEntityVo vo = transitionService.getById(id);
        return RespEntity.success(vo);
    }

    /**
     * 根据id批量查询转换
     */
    @Operation(summary = "根据ids查询")
    @PostMapping("/getByIds")
    public RespEntity<List<TransitionEntityVo>> getByIds(@RequestBody List<String> ids) {
        // The ids arrive as a JSON array in the body, and the service returns the matching
        // TransitionEntityVo list.
        List<TransitionEntityVo> voList = transitionService.getByIds(ids);
        return RespEntity.success(voList);
    }


    /**
     * 批量导入转换
     */
    @Operation(summary = "导入转换")
    @PostMapping("/importTransitions")
    public RespEntity<Void> importTransitions(@RequestBody List<TransitionEntity> transitionEntities) {
        // The whole posted list goes to the service in one call, and an empty list is passed
        // through unchanged.
        transitionService.importTransitions(transitionEntities);
        return RespEntity.success();
    }

    /**
     * 根据分组id查询
     */
    @Operation(summary = "根据分组id查询", description = "返回指定分组下的转换")
    @GetMapping("/listByGroupId")
    public RespEntity<PageVo<TransitionEntityVo>> listByGroupId(String groupId,
                                                                @RequestParam(required = false,defaultValue = "1")Integer pageNo,
                                                                @RequestParam(required = false,defaultValue = "20")Integer pageSize) {
        // pageNo and pageSize default to 1 and 20, so a request carrying only groupId asks for the
        // first 20 transitions of that group.
        IPage<TransitionEntityVo> page = transitionService.listTransByGroupId(groupId,pageNo,pageSize);
        PageVo<TransitionEntityVo> pageVo = new PageVo<>(page);
        return RespEntity.success(pageVo);
    }


    /**
     * 根据关键字、分组id、创建人id查询
     */
    @Operation(summary = "查询转换")
    @Parameters({
            @Parameter(name = "groupId", description = "查找指定分组以及子分组"),
            @Parameter(name = "creatorId", description = "创建者id")
    })
    @GetMapping("/find")
    public RespEntity<PageVo<TransitionEntityVo>> find(@RequestParam(required = false) String name,
                                                                @RequestParam(required = false) String groupId,
                                                                @RequestParam(required = false) String creatorId,
                                                                @RequestParam(required = false,defaultValue = "false") Boolean groupOnly,
                                                                @RequestParam(required = false,defaultValue = "1")Integer pageNo,
                                                                @RequestParam(required = false,defaultValue = "20")Integer pageSize) {
        // name, groupId and creatorId arrive as null when omitted, groupOnly defaults to false and
        // paging to page 1 of 20. All of them are passed unchanged to the service.
        IPage<TransitionEntityVo> page = transitionService.find(name,groupId,creatorId,groupOnly,pageNo,pageSize);
        PageVo<TransitionEntityVo> pageVo = new PageVo<>(page);
        return RespEntity.success(pageVo);
    }

}

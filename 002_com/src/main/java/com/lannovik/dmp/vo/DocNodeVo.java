package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.entity.ApiParamEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 接口文档的一个节点: a group (api false) or an API with its parameters and response, at its level
 * in the group tree
 */
@Data
@Schema(description = "文档节点")
@NotProguard
public class DocNodeVo {
    @Schema(description = "分组id")
    private String id;
    @Schema(description = "名称")
    private String name;
    @Schema(description = "描述")
    private String description;
    @Schema(description = "接口路径")
    private String path;
    @Schema(description = "是否需要授权访问")
    private Boolean authRequired;
    @Schema(description = "是否是接口")
    private boolean api;
    @Schema(description = "层级")
    private int level;
    @Schema(description = "请求参数")
    private List<ApiParamEntity> paramList;
    @Schema(description = "响应示例")
    private String respExample;
    @Schema(description = "响应参数")
    private List<ApiRespMetadata> respParamList;
}

/*
 * Request body for creating or updating a client: its name, description, enabled flag and
 * attribute rows.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.entity.ApiClientAttributeEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 保存客户端的请求参数
 */
@Data
@Schema(description = "保存客户端参数")
@NotProguard
public class SaveApiClientParam {
    @Schema(description = "客户端id, 新增时为空")
    private String id;
    @Schema(description = "名称")
    private String name;
    @Schema(description = "说明")
    private String description;
    @Schema(description = "是否启用")
    private Boolean enabled;
    /**
     * Holds entity objects directly, not separate view objects.
     */
    @Schema(description = "属性列表")
    private List<ApiClientAttributeEntity> attributeList;
}

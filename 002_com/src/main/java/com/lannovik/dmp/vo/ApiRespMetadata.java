/*
 * Describes one field of an API response for the documentation: name, text and type, the element
 * type for arrays, and a nesting level.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 接口响应数据的一个字段, read from the API's return description; level 1 is the top
 */
@Data
@Schema(description = "响应参数")
@NotProguard
public class ApiRespMetadata {
    @Schema(description = "名称")
    private String name;
    @Schema(description = "说明")
    private String description;
    @Schema(description = "类型(string,number,boolean,date,datetime,object,array)")
    private String type;
    @Schema(description = "数组元素的类型")
    private String schema;
    /**
     * Counts depth from the top, so a field inside a top-level object has level 2.
     */
    @Schema(description = "层级")
    private Integer level;
}

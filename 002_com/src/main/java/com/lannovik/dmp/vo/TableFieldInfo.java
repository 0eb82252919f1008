/*
 * One column of a table as shown to the client: its name, type, remark and whether it belongs to
 * the primary key.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 表的字段信息
 */
@Data
@Schema(description = "表字段信息")
@NotProguard
public class TableFieldInfo {

    @Schema(description = "字段名")
    private String name;

    @Schema(description = "字段类型")
    private String type;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "是否主键")
    private Boolean isPrimaryKey;
}

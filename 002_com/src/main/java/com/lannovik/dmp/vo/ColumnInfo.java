/*
 * One column of a DataSetVo result: an identifier, a display name and the JDBC type name, sent
 * alongside the data rows.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 数据集的列信息
 */
@Data
@Schema(description = "列信息")
@NotProguard
public class ColumnInfo {
    @Schema(description = "列标识")
    private String id;
    @Schema(description = "列名")
    private String name;
    @Schema(description = "jdbc类型")
    private String jdbcType;
}

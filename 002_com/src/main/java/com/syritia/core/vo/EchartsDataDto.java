/*
 * Carries one chart point: a name, which may hold a date, and a Long value. Lombok generates the
 * accessors, equals and hashCode.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;

/**
 * 图表数据: one row of a chart series
 */
@Data
@Schema(description = "图表数据")
public class EchartsDataDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "名称(日期)")
    private String name;

    @Schema(description = "数值")
    private Long value;
}

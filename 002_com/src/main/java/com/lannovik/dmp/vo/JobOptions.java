/*
 * Task settings stored as JSON in a job's options: a script, its SQL type, the data source name
 * and a list of named, typed parameters.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务参数, 以json保存在任务信息的options中
 */
@Data
@Schema(description = "任务参数")
@NotProguard
public class JobOptions {
    @Schema(description = "脚本(sql模板, spl或groovy脚本)")
    private String script;
    @Schema(description = "sql类型: select, update, delete, proc")
    private String type;
    @Schema(description = "数据源名称")
    private String dataSource;
    @Schema(description = "参数")
    private List<Param> params = new ArrayList<>();

    /**
     * 任务参数: 名称, 值和类型(SQLParamDataTypeEnum的名称, 不区分大小写)
     */
    @Data
    @Schema(description = "任务参数项")
    public static class Param {
        @Schema(description = "参数名")
        private String name;
        @Schema(description = "参数值")
        private String value;
        @Schema(description = "参数类型")
        private String type;
    }
}

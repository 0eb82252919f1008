/*
 * One row of the paged job log search from JobLogMapper.listJobLog: outcome, timing, parameters
 * and log text, with the job name beside the job id.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 任务日志查询结果
 */
@Data
@Schema(description = "任务日志")
@NotProguard
public class JobLogResp {
    private String id;
    @Schema(description = "任务id")
    private String jobId;
    @Schema(description = "任务名称")
    private String jobName;
    @Schema(description = "任务执行结果。1:成功; 0:失败")
    private Integer state;
    /**
     * BigDecimal keeps fractional seconds, e.g. 1.25 for a run of 1250 ms.
     */
    @Schema(description = "任务执行时间(秒)")
    private BigDecimal runTime;
    @Schema(description = "任务触发时间")
    private Date fireTime;
    @Schema(description = "下次触发时间")
    private Date nextFireTime;
    @Schema(description = "参数内容")
    private String params;
    @Schema(description = "日志内容")
    private String logInfo;
}

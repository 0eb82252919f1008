/*
 * Carries a scheduled job's settings between clients and the job service: type, cron schedule,
 * active window, timeout, log retention and typed options.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.Date;

/**
 * 任务信息: 任务信息表的字段, options为JobOptions
 */
@Data
@Schema(description = "任务信息")
@NotProguard
public class JobInfoDTO {
    @Schema(description = "任务id, 新增时为空")
    private String jobId;
    @Schema(description = "job名称")
    private String jobName;
    @Schema(description = "job描述信息")
    private String remark;
    /**
     * Chooses a JobTypeEnum constant by name regardless of case, e.g. cleanLog selects CLEANLOG.
     */
    @Schema(description = "任务类型.spl,sql,groovy,cleanLog")
    private String jobType;
    @Schema(description = "cron表达式")
    private String cron;
    @Schema(description = "日志失效天数")
    private Integer logExpiry;
    /**
     * An Integer flag, unlike the Boolean enabled of ApiInfoDTO.
     */
    @Schema(description = "是否启用")
    private Integer enabled;
    @Schema(description = "创建人id")
    private String userId;
    @Schema(description = "任务开始时间")
    private Date startAt;
    @Schema(description = "任务结束时间")
    private Date endAt;
    @Schema(description = "任务参数")
    private JobOptions options;
    /**
     * In seconds, the same unit as JobLogResp.runTime.
     */
    @Schema(description = "超时时间,单位是秒")
    private Integer timeout;
    @Schema(description = "本记录创建时间")
    private Date createTime;
    @Schema(description = "本记录最后更新时间")
    private Date updateTime;
}

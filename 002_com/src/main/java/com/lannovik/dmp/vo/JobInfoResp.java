/*
 * Describes a scheduled job as returned to callers and is mapped by MyBatis-Plus to the
 * sys_job_info table. Lombok generates getters and chaining setters, so each setter returns this
 * and calls can be strung together. The class is Serializable and declares a fixed version id.
 */
package com.lannovik.dmp.vo;

import com.baomidou.mybatisplus.annotation.TableName;
import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 任务信息表 sys_job_info
 */
@TableName("sys_job_info")
@Getter
@Setter
@Accessors(chain = true)
@Schema(description = "任务信息")
@NotProguard
public class JobInfoResp implements Serializable {
    /**
     * Declaring the id keeps Java serialization from computing one from the class shape, which
     * would change whenever fields change.
     */
    private static final long serialVersionUID = 1L;

    private String jobId;

    @Schema(description = "job名称")
    private String jobName;

    @Schema(description = "job描述信息")
    private String remark;

    @Schema(description = "任务类型.")
    private String jobType;

    @Schema(description = "任务执行类")
    private String jobClass;

    @Schema(description = "cron表达式")
    private String cron;

    @Schema(description = "日志失效天数")
    private Integer logExpiry;

    /**
     * Integer flag rather than Boolean; which values mean on or off is not defined here.
     */
    @Schema(description = "是否启用")
    private Integer enabled;

    @Schema(description = "创建人id")
    private String userId;

    @Schema(description = "任务开始时间")
    private Date startAt;

    @Schema(description = "任务结束时间")
    private Date endAt;

    /**
     * Free-form job parameters keyed by name, with values of any type.
     */
    @Schema(description = "任务参数")
    private Map<String, Object> options;

    @Schema(description = "本记录创建时间")
    private Date createTime;

    @Schema(description = "本记录最后更新时间")
    private Date updateTime;

    @Schema(description = "超时时长")
    private Integer timeout;

}

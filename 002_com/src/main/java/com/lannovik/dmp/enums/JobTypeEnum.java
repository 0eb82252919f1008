/*
 * Ties each job type to the Quartz Job class that executes it, so a scheduler can build the job
 * from the constant's getJobClass.
 */
package com.lannovik.dmp.enums;

import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.job.CleanLogJob;
import com.lannovik.dmp.job.GroovyJob;
import com.lannovik.dmp.job.SplJob;
import com.lannovik.dmp.job.SqlJob;

import org.quartz.Job;

/**
 * 任务类型: 任务信息的jobType(不区分大小写)对应的任务执行类
 */
@NotProguard
public enum JobTypeEnum {
    /**
     * sql任务
     */
    SQL(SqlJob.class),
    /**
     * spl脚本任务
     */
    SPL(SplJob.class),
    /**
     * groovy脚本任务
     */
    GROOVY(GroovyJob.class),
    /**
     * 清理任务日志
     */
    CLEANLOG(CleanLogJob.class);

    /**
     * Bounded by Job so the class can be handed straight to Quartz job building.
     */
    private final Class<? extends Job> jobClass;

    JobTypeEnum(Class<? extends Job> jobClass) {
        this.jobClass = jobClass;
    }

    public Class<? extends Job> getJobClass() {
        return jobClass;
    }
}

/*
 * Data access for job log rows: the base mapper's CRUD plus one paged search that returns
 * JobLogResp rows.
 */
package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lannovik.dmp.entity.JobLogEntity;
import com.lannovik.dmp.vo.JobLogResp;

import java.util.Date;

/**
 * JobLogEntity Mapper 接口
 */
public interface JobLogMapper extends BaseMapper<JobLogEntity> {
    /**
     * The page argument carries the page number and size. The pagination interceptor fills its
     * records and total, and the same page object comes back.
     */
    IPage<JobLogResp> listJobLog(IPage<JobLogResp> page, String jobId, String jobName, Date startTime, Date endTime,
                                 Integer state, String logInfo);
}

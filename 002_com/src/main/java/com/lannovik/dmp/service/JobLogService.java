/*
 * Removes old job log rows once a day at midnight: for each stored job it deletes that job's log
 * entries whose fire time is older than the job's own retention period in days.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lannovik.dmp.entity.JobInfoEntity;
import com.lannovik.dmp.entity.JobLogEntity;
import com.lannovik.dmp.mapper.JobInfoMapper;
import com.lannovik.dmp.mapper.JobLogMapper;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("jobLogService")
public class JobLogService {
    private static final Logger log = LoggerFactory.getLogger(JobLogService.class);
    @Resource
    private JobInfoMapper jobInfoMapper;
    @Resource
    private JobLogMapper jobLogMapper;

    /**
     * 每天触发清理过期日志任务的执行
     */
    @Scheduled(cron = "00 00 00 * * ?")//每天的00:00:00执行
    public void cleanExpiryJobLog() {
        List<JobInfoEntity> jobInfoEntities = jobInfoMapper.selectList(new LambdaQueryWrapper<>());
        log.debug("开始执行定期清理过期任务日志任务");
        for (JobInfoEntity jobInfoEntity : jobInfoEntities) {
            String jobId = jobInfoEntity.getJobId();
            Integer logExpiry = jobInfoEntity.getLogExpiry();
            if (logExpiry == null) {
                // Jobs without a retention setting keep three days of logs.
                logExpiry = 3;
            }
            // The cutoff keeps the current time of day, e.g. a run at 00:00 on the 10th with a
            // retention of 3 gives 00:00 on the 7th, and only entries strictly earlier are
            // deleted.
            DateTime day = DateUtil.offsetDay(new Date(), -logExpiry);
            LambdaQueryWrapper<JobLogEntity> queryWrapper = new QueryWrapper<JobLogEntity>()
                    .lambda()
                    .eq(JobLogEntity::getJobId, jobId)
                    .lt(JobLogEntity::getFireTime, day);
            int delete = jobLogMapper.delete(queryWrapper);
            log.debug("任务编号:" + jobId + ",清理" + delete + "条记录;");
        }
        log.debug("定期清理过期任务日志任务执行结束");
    }
}

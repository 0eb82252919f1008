/*
 * Quartz job that deletes old job log rows for every job row. For each job it removes logs whose
 * fire time is before the start of the day logExpiry days ago, where logExpiry defaults to 3. It
 * appends a per-job deletion count to a summary. Results go into the JobLogEntity found in the
 * context's result slot: state 1 with the summary, or state 0 with a stack trace. It uses the
 * mappers directly instead of BaseJob's helpers.
 */
package com.lannovik.dmp.job;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lannovik.dmp.entity.JobInfoEntity;
import com.lannovik.dmp.entity.JobLogEntity;
import com.lannovik.dmp.mapper.JobInfoMapper;
import com.lannovik.dmp.mapper.JobLogMapper;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * @Description 清理日志
 */
@Qualifier("cleanLogJob")
public class CleanLogJob extends QuartzJobBean {

    @Resource
    private JobInfoMapper jobInfoMapper;

    @Resource
    private JobLogMapper jobLogMapper;

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        // This method only fills fields of the log entity taken from the context result and does
        // not save it.
        JobLogEntity jobLogEntity = (JobLogEntity) context.getResult();
        try{
            // An empty wrapper has no conditions, so every job row is selected.
            List<JobInfoEntity> jobInfoEntities = jobInfoMapper.selectList(new LambdaQueryWrapper<>());
            StringBuilder loginfo = new StringBuilder();
            for(JobInfoEntity jobInfoEntity : jobInfoEntities){
                String jobId = jobInfoEntity.getJobId();
                Integer logExpiry = jobInfoEntity.getLogExpiry();
                if(logExpiry == null){
                    logExpiry = 3;
                }
                // Example: at 14:30 on day 15 with logExpiry 3, the offset gives 14:30 on day 12
                // and beginOfDay moves it to 00:00 on day 12. The strict lt below keeps day 12's
                // logs and deletes only earlier ones.
                DateTime day = DateUtil.offsetDay(new Date(), -logExpiry);
                day = DateUtil.beginOfDay(day);
                Wrapper<JobLogEntity> wrapper = new QueryWrapper<JobLogEntity>().lambda()
                        .eq(JobLogEntity::getJobId, jobId)
                        .lt(JobLogEntity::getFireTime, day);

                // delete returns the number of rows removed, and that count is logged for this
                // job.
                int delete = jobLogMapper.delete(wrapper);
                loginfo.append("任务编号:").append(jobId).append(",清理").append(delete).append("条记录;");
            }
            jobLogEntity.setLogInfo(loginfo.toString());
            jobLogEntity.setState(1);
        }catch (Exception e){
            jobLogEntity.setState(0);
            jobLogEntity.setLogInfo(ExceptionUtil.stacktraceToString(e,1000));
        }



    }
}

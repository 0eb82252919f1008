/*
 * Keeps job definitions stored through JobInfoMapper in step with a Quartz scheduler, where each
 * job and its cron trigger are keyed by the job id in the "DEFAULT" group. Create, update, pause,
 * resume, remove and reschedule operations each write the database row and call the scheduler,
 * while reloadAllJobs rebuilds the scheduler from the table. Most paths that schedule a stored job
 * resolve its class through JobTypeEnum and go through the cron-based addJobToScheduler overload,
 * which refuses a key that already exists, so callers delete the old job first. Disabled jobs are
 * scheduled and then paused, because pausing needs a trigger to exist. Log queries go through
 * JobLogMapper.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.entity.JobInfoEntity;
import com.lannovik.dmp.entity.JobLogEntity;
import com.lannovik.dmp.enums.JobTypeEnum;
import com.lannovik.dmp.mapper.JobInfoMapper;
import com.lannovik.dmp.mapper.JobLogMapper;
import com.lannovik.dmp.vo.JobLogResp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("jobInfoService")
public class JobInfoService {
    private static final Logger log = LoggerFactory.getLogger(JobInfoService.class);
    /**
     * Group used for every job and trigger key built here, so a job id alone identifies both.
     */
    private static final String DEFAULT_GROUP = "DEFAULT";
    @Resource
    private Scheduler scheduler;
    @Resource
    private JobInfoMapper jobInfoMapper;
    @Resource
    private JobLogMapper jobLogMapper;

    /**
     * 重新加载所有任务
     *
     * @throws SchedulerException
     */
    @Transactional(rollbackFor = Exception.class)
    public void reloadAllJobs() throws SchedulerException {
        //删除所有的任务
        Set<JobKey> jobKeySet = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
        // Every job in every group is removed first, so re-adding a stored job cannot fail the
        // duplicate-key check in addJobToScheduler.
        for (JobKey jobKey : jobKeySet) {
            scheduler.deleteJob(jobKey);
        }
        //加载数据库中的任务列表
        List<JobInfoEntity> jobList = jobInfoMapper.selectList(null);
        for (JobInfoEntity jobInfoEntity : jobList) {
            String jobId = jobInfoEntity.getJobId();
            // Upper-cased to match the enum constant names; valueOf throws
            // IllegalArgumentException for an unknown type, which aborts the reload part way
            // through.
            String jobType = jobInfoEntity.getJobType().toUpperCase();
            Class<? extends Job> jobClass = JobTypeEnum.valueOf(jobType).getJobClass();
            // The job name is passed as the Quartz description; the key is the job id.
            Date date = this.addJobToScheduler(jobId,
                    jobClass,
                    jobInfoEntity.getCron(),
                    jobInfoEntity.getJobName(),
                    jobInfoEntity.getStartAt(),
                    jobInfoEntity.getEndAt());
            // A disabled job is still scheduled and then paused, since pausing needs its trigger
            // to exist; pauseJob also writes enabled = 0 back to the row.
            log.debug("重新加载任务{},首次运行时间为{}", jobId, DateUtil.format(date, "yyyy-MM-dd HH:mm:ss"));
            //重新加载的任务需要检查状态
            if (jobInfoEntity.getEnabled() == 0) {
                //暂停该任务
                this.pauseJob(jobId);
            }
        }
    }

    public List<JobInfoEntity> getAllJobs() {
        QueryWrapper<JobInfoEntity> wrapper = new QueryWrapper<>();
        // An empty wrapper adds no conditions, so every row is returned.
        return jobInfoMapper.selectList(wrapper);
    }

    public Page<JobInfoEntity> findJobs(String jobName, String jobType, Integer enabled, Integer pageNo, Integer pageSize) {
        LambdaQueryWrapper<JobInfoEntity> wrapper = (new QueryWrapper<JobInfoEntity>()).lambda();
        // Each condition is applied only when its value is present: the name is a LIKE match, type
        // and enabled are exact matches, and results are ordered by creation time, oldest first.
        wrapper.like(StrUtil.isNotBlank(jobName), JobInfoEntity::getJobName, jobName)
                .eq(StrUtil.isNotBlank(jobType), JobInfoEntity::getJobType, jobType)
                .eq(enabled != null, JobInfoEntity::getEnabled, enabled)
                .orderByAsc(JobInfoEntity::getCreateTime);
        // pageNo is the 1-based current page used by MyBatis-Plus pagination.
        Page<JobInfoEntity> page = Page.of(pageNo, pageSize);
        return jobInfoMapper.selectPage(page, wrapper);
    }

    /**
     * 向quartz添加简单任务
     */
    public Date addSimpleJob(String jobName,
                             Class<? extends Job> jobClass,
                             Integer intervalInSeconds,
                             Integer repeatCount,
                             Date startAt,
                             Date endAt,
                             String jobDataJson, String description) {
        //将jobDataJson转换为Map
        JSONObject jsonObject = null;
        try {
            // A blank string yields no data and an empty JobDataMap; any parse failure is reported
            // as an invalid task-data parameter.
            jsonObject = StrUtil.isNotBlank(jobDataJson) ? JSONUtil.parseObj(jobDataJson) : null;
        } catch (Exception e) {
            throw new RuntimeException("‘任务数据’参数不是正确的json字符串。");
        }
        try {
            JobDetail jobDetail = scheduler.getJobDetail(JobKey.jobKey(jobName, DEFAULT_GROUP));
            // This exception is thrown inside the try, so it is caught below and rethrown wrapped
            // in another RuntimeException.
            if (jobDetail != null) {
                throw new RuntimeException("已经存在同名的任务。请使用其他名称。");
            }
            jobDetail = JobBuilder.newJob(jobClass)
                    .withIdentity(jobName, DEFAULT_GROUP)
                    .withDescription(description)
                    .setJobData(new JobDataMap(jsonObject != null ? jsonObject : new HashMap<>()))
                    .storeDurably(false)
                    .requestRecovery(false)
                    .build();
            TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
            // The one-argument identity puts the trigger in Quartz's default group, which is also
            // "DEFAULT".
            triggerBuilder.withIdentity(jobName);
            if (startAt != null) {
                triggerBuilder.startAt(startAt);
            }
            if (endAt != null) {
                triggerBuilder.endAt(endAt);
            }
            // With a null or zero interval no schedule is set, and the trigger fires a single time
            // at startAt, or now when startAt is null.
            if (intervalInSeconds != null && intervalInSeconds != 0) {
                SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule();
                scheduleBuilder.withIntervalInSeconds(intervalInSeconds);
                // A null or zero repeat count means repeat forever; otherwise Quartz fires once
                // plus repeatCount repeats, e.g. interval 60 and repeatCount 5 fire six times, a
                // minute apart.
                if (repeatCount != null && repeatCount != 0) {
                    scheduleBuilder.withRepeatCount(repeatCount);
                } else {
                    scheduleBuilder.repeatForever();
                }
                triggerBuilder.withSchedule(scheduleBuilder);
            }
            Trigger trigger = triggerBuilder.build();
            // Returns the first fire time computed by the scheduler.
            return scheduler.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts the row and schedules it in one transaction: a scheduling failure surfaces as a
     * runtime exception, which rolls back the insert.
     */
    @Transactional(rollbackFor = Exception.class)
    public Date addJobToScheduler(JobInfoEntity jobInfoEntity) {
        //在数据库中加入该任务
        jobInfoMapper.insert(jobInfoEntity);
        //如果enabled为0，则不在调度器中加入该任务
        Integer enabled = jobInfoEntity.getEnabled();
        // A disabled job is stored but not scheduled, and null is returned; it reaches the
        // scheduler later through reloadAllJobs or updateJob, which add and then pause it.
        if (enabled == 0) return null;
        //向调度器添加该任务
        String jobId = jobInfoEntity.getJobId();
        String cron = jobInfoEntity.getCron();
        String jobName = jobInfoEntity.getJobName();
        Date startAt = jobInfoEntity.getStartAt();
        Date endAt = jobInfoEntity.getEndAt();
        String jobType = jobInfoEntity.getJobType().toUpperCase();
        Class<? extends Job> jobClass = JobTypeEnum.valueOf(jobType).getJobClass();
        return this.addJobToScheduler(jobId, jobClass, cron, jobName, startAt, endAt);
    }


    /**
     * 更新任务，先如果存在的话，先删除任务，然后再添加
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateJob(JobInfoEntity jobInfoEntity) {
        String jobId = jobInfoEntity.getJobId();
        //判断该任务是否存在
        JobInfoEntity oldJobInfoEntity = jobInfoMapper.selectById(jobId);
        // Updating requires an existing row; BizException reports an unknown jobId.
        if (oldJobInfoEntity == null) {
            throw new BizException("jobId不正确");
        }
        //更新数据库中的任务
        jobInfoMapper.updateById(jobInfoEntity);
        //如果enabled为0，则（ 如果存在的话）删除该调度器中的任务，然后设置任务状态为暂停
        Integer enabled = jobInfoEntity.getEnabled();
        // enabled is read now but applied only after the job is re-added, since pausing needs the
        // trigger to exist; the lookup uses Quartz's default group, matching DEFAULT_GROUP.
        JobDetail jobDetail = this.getJobDetail(jobId);
        //如果存在的话，则删除该任务
        if (jobDetail != null) {
            JobKey jobKey = JobKey.jobKey(jobId, DEFAULT_GROUP);
            try {
                // The old job is removed first because addJobToScheduler rejects a key that is
                // already scheduled.
                scheduler.deleteJob(jobKey);
            } catch (SchedulerException e) {
                log.error("删除任务发生错误:jobId=" + jobId, e);
                throw new RuntimeException("删除任务发生异常:" + e.getMessage(), e);
            }
        }
        //重新加入该任务
        try {
            // Type resolution is inside the try, so an unknown job type also triggers the restore
            // below.
            String jobType = jobInfoEntity.getJobType().toUpperCase();
            Class<? extends Job> jobClass = JobTypeEnum.valueOf(jobType).getJobClass();
            Date date = this.addJobToScheduler(jobId, jobClass,
                    jobInfoEntity.getCron(),
                    jobInfoEntity.getJobName(),
                    jobInfoEntity.getStartAt(),
                    jobInfoEntity.getEndAt());
            log.debug("任务{}已更新,首次运行时间为{}", jobId, DateUtil.format(date, "yyyy-MM-dd HH:mm:ss"));
        } catch (Exception e) {
            //要是发生异常，则回复之前的任务
            String jobType = oldJobInfoEntity.getJobType().toUpperCase();
            Class<? extends Job> jobClass = JobTypeEnum.valueOf(jobType).getJobClass();
            // Re-schedules the previous definition, and pauses it again if it was disabled, so the
            // scheduler matches the row that the rollback will restore.
            Date date = this.addJobToScheduler(oldJobInfoEntity.getJobId(), jobClass,
                    oldJobInfoEntity.getCron(),
                    oldJobInfoEntity.getJobName(),
                    oldJobInfoEntity.getStartAt(),
                    oldJobInfoEntity.getEndAt());
            //检测之前任务的状态
            if (oldJobInfoEntity.getEnabled() == 0) {
                //暂停该任务
                this.pauseJob(jobId);
            }
            log.error("任务更新失败，删除之前任务后，在添加新的任务时出现异常,任务名称:{}", jobInfoEntity.getJobName());
            log.warn("回复之前的任务{},首次运行时间为{}", oldJobInfoEntity.getJobId(), DateUtil.format(date, "yyyy-MM-dd HH:mm:ss"));
            // Thrown after the restore so the transaction rolls back the database update.
            throw new RuntimeException("任务更新失败");
        }
        //检测状态
        if (enabled == 0) {
            //暂停该任务
            this.pauseJob(jobId);
        }

    }

    /**
     * 向Quartz中添加任务
     */
    @Transactional(rollbackFor = Exception.class)
    public Date addJobToScheduler(String jobId, Class<? extends Job> jobClass,
                                  String cron, String description, Date startAt, Date endAt) {
        try {
            // Duplicate keys are refused; the exception is caught below and wrapRuntime passes
            // runtime exceptions through unchanged while wrapping checked ones.
            JobDetail jobDetail = scheduler.getJobDetail(JobKey.jobKey(jobId, DEFAULT_GROUP));
            if (jobDetail != null) {
                throw new RuntimeException("已经存在同名的任务。请使用其他名称。");
            }
            jobDetail = JobBuilder.newJob(jobClass)
                    .withIdentity(jobId, DEFAULT_GROUP)
                    .withDescription(description)
                    .storeDurably(false)
                    .requestRecovery(false)
                    .build();
            // An invalid cron expression fails here and is rethrown as a runtime exception.
            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
            TriggerBuilder<CronTrigger> triggerBuilder = TriggerBuilder
                    .newTrigger()
                    .withIdentity(jobId, DEFAULT_GROUP)
                    .withSchedule(scheduleBuilder);
            if (startAt != null) {
                triggerBuilder.startAt(startAt);
            }
            if (endAt != null) {
                // evenSecondDate moves the end to the start of the next whole second, e.g.
                // 10:00:00.400 becomes 10:00:01.000.
                triggerBuilder.endAt(DateBuilder.evenSecondDate(endAt));
            }
            Trigger trigger = triggerBuilder.build();
            // scheduleJob returns the first time the trigger will fire.
            Date firstRunTime = scheduler.scheduleJob(jobDetail, trigger);
            log.debug("添加任务({})完成,首次执行时间:{}", jobId, DateUtil.format(firstRunTime, "yyyy-MM-dd HH:mm:ss"));
            return firstRunTime;
        } catch (Exception e) {
            log.error("", e);
            throw ExceptionUtil.wrapRuntime(e);
        }
    }


    /**
     * 修改任务执行的时间
     */
    public void modifyJobTime(String jobId, String cron) {
        //检查是否存在
        TriggerKey triggerKey = TriggerKey.triggerKey(jobId, DEFAULT_GROUP);
        try {
            // A missing trigger yields null, and the method returns without touching the database.
            CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
            if (trigger == null) {
                return;
            }
            String oldCron = trigger.getCronExpression();
            // Identical expressions, ignoring case, leave both the scheduler and the row
            // unchanged.
            if (oldCron.equalsIgnoreCase(cron) == false) {
                //修改时间
                CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
                // getTriggerBuilder carries over the existing trigger's settings, including its
                // start and end times, so only the schedule is replaced.
                trigger = trigger.getTriggerBuilder()
                        .withIdentity(triggerKey)
                        .withSchedule(scheduleBuilder)
                        .build();
                scheduler.rescheduleJob(triggerKey, trigger);
                //更新数据库
                LambdaUpdateWrapper<JobInfoEntity> updateWrapper = new LambdaUpdateWrapper<>();
                updateWrapper.eq(JobInfoEntity::getJobId, jobId)
                        .set(JobInfoEntity::getCron, cron)
                ;
                // A null entity means only the set clause is written, so only the cron column
                // changes.
                jobInfoMapper.update(null, updateWrapper);
            }
        } catch (Exception e) {
            log.error("", e);
            throw ExceptionUtil.wrapRuntime(e);
        }
    }

    /**
     * 手动出发已经存在的任务
     */
    public void triggerJob(String jobId) {
        JobKey jobKey = JobKey.jobKey(jobId, DEFAULT_GROUP);
        try {
            // Asks Quartz to fire the job once now, independent of its cron schedule.
            scheduler.triggerJob(jobKey);
        } catch (SchedulerException e) {
            log.error("", e);
            throw ExceptionUtil.wrapRuntime(e);
        }
    }

    public void removeJob(String jobId) {
        //查询该任务
        JobInfoEntity jobInfoEntity = jobInfoMapper.selectById(jobId);
        // Without a stored row nothing is deleted, not even a scheduler entry with the same key.
        if (jobInfoEntity == null) {
            return;//任务不存在
        }
        //删除该任务
        JobKey jobKey = JobKey.jobKey(jobId, DEFAULT_GROUP);
        try {
            // Quartz's deleteJob returns false rather than throwing when the key is absent, so the
            // row and its logs are still deleted.
            scheduler.deleteJob(jobKey);
            //删除数据库中的任务
            jobInfoMapper.deleteById(jobId);
            //删除该任务的日志
            LambdaQueryWrapper<JobLogEntity> wrapper = new QueryWrapper<JobLogEntity>().lambda();
            wrapper.eq(JobLogEntity::getJobId, jobId);
            // All log rows of the job are deleted along with it.
            jobLogMapper.delete(wrapper);
        } catch (SchedulerException e) {
            log.error("删除任务发生错误:jobId=" + jobId, e);
            throw new RuntimeException("删除任务发生异常:" + e.getMessage(), e);
        }
    }


    public List<String> getRecentTriggerTime(String cron, int n) {
        List<String> list = new ArrayList<>();
        try {
            //计算最近n次触发的时间
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            // Computes the next n fire times from the current time with no calendar; e.g. "0 0/30
            // * * * ?" with n = 3 at 10:10 gives 10:30, 11:00 and 11:30.
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, n);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Date date : dates) {
                list.add(dateFormat.format(date));
            }
            return list;
        } catch (ParseException e) {
            log.error("", e);
            throw ExceptionUtil.wrapRuntime(e);
        }
    }

    public String getTriggerState(String jobId) {
        TriggerKey triggerKey = TriggerKey.triggerKey(jobId, DEFAULT_GROUP);
        try {
            // Quartz reports NONE when no trigger exists for the key.
            Trigger.TriggerState triggerState = scheduler.getTriggerState(triggerKey);
            String name = triggerState.name();
            // Translates each of Quartz's six trigger states into a display label.
            switch (triggerState) {
                case NONE:
                    name = "不存在";
                    break;
                case NORMAL:
                    name = "正常";
                    break;
                case PAUSED:
                    name = "暂停";
                    break;
                case BLOCKED:
                    name = "阻塞";
                    break;
                case COMPLETE:
                    name = "完成";
                    break;
                case ERROR:
                    name = "错误";
                    break;
            }
            return name;
        } catch (SchedulerException e) {
            log.error("", e);
            throw ExceptionUtil.wrapRuntime(e);
        }
    }

    public void resumeJob(String jobId) {
        try {
            JobKey jobKey = JobKey.jobKey(jobId, DEFAULT_GROUP);
            // Resumes all triggers of the job, then sets enabled to 1 in the row.
            scheduler.resumeJob(jobKey);
            //更新数据库中的enabled字段
            LambdaUpdateWrapper<JobInfoEntity> updateWrapper = new LambdaUpdateWrapper<>();
            updateWrapper.eq(JobInfoEntity::getJobId, jobId)
                    .set(JobInfoEntity::getEnabled, 1);
            jobInfoMapper.update(null, updateWrapper);
        } catch (SchedulerException e) {
            log.error("", e);
            throw ExceptionUtil.wrapRuntime(e);
        }
    }

    /**
     * 暂停
     */
    public void pauseJob(String jobId) {
        TriggerKey triggerKey = TriggerKey.triggerKey(jobId, DEFAULT_GROUP);
        try {
            // Pauses only the trigger keyed by the job id, then sets enabled to 0 in the row.
            scheduler.pauseTrigger(triggerKey);
            //更新数据库中的enabled字段
            LambdaUpdateWrapper<JobInfoEntity> updateWrapper = new LambdaUpdateWrapper<>();
            updateWrapper.eq(JobInfoEntity::getJobId, jobId)
                    .set(JobInfoEntity::getEnabled, 0);
            jobInfoMapper.update(null, updateWrapper);
        } catch (SchedulerException e) {
            log.error("", e);
            throw ExceptionUtil.wrapRuntime(e);
        }
    }

    /**
     * 获得JoDetail
     */
    public JobDetail getJobDetail(String jobId) {
        // A blank id returns null without querying the scheduler.
        if (StrUtil.isBlank(jobId)) {
            return null;
        }
        // The one-argument key uses Quartz's default group "DEFAULT", the same as DEFAULT_GROUP.
        JobKey jobKey = new JobKey(jobId);
        try {
            return scheduler.getJobDetail(jobKey);
        } catch (SchedulerException e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
    }

    public IPage<JobLogResp> listJobLog(String jobId, String jobName, Date startTime, Date endTime, Integer state, String logInfo,
                                        Integer pageNo, Integer pageSize) {
        IPage<JobLogResp> page = new Page<>(pageNo, pageSize);
        // Name and log text become LIKE patterns wrapped in %, e.g. "sync" becomes "%sync%"; blank
        // values become null.
        jobName = StrUtil.isNotBlank(jobName) ? "%" + jobName + "%" : null;
        logInfo = StrUtil.isNotBlank(logInfo) ? "%" + logInfo + "%" : null;
        return jobLogMapper.listJobLog(page, jobId, jobName, startTime, endTime, state, logInfo);
    }

    /**
     * Returns true when no other job already has this name; blank names are rejected.
     */
    public boolean validateJobname(String jobId, String jobName) {
        if (StrUtil.isBlank(jobName)) {
            return false;
        }
        QueryWrapper<JobInfoEntity> wrapper = new QueryWrapper<>();
        // When jobId is given, that job is excluded, so editing job A named "sync" still passes
        // while a second job named "sync" does not.
        wrapper.lambda().ne(StrUtil.isNotBlank(jobId), JobInfoEntity::getJobId, jobId);
        wrapper.lambda().eq(StrUtil.isNotBlank(jobName), JobInfoEntity::getJobName, jobName);
        Long count = jobInfoMapper.selectCount(wrapper);
        return count < 1;
    }
}

/*
 * Attaches a job listener to the Quartz scheduler, when one exists, that writes one JobLogEntity
 * row per finished job. Before a job runs, the listener puts an empty JobLogEntity into the
 * context result so the job can fill in state or log text; after it runs, the listener reads that
 * object back, adds id, job name, timing and outcome, and inserts it through JobLogMapper. Vetoed
 * jobs are only logged.
 */
package com.lannovik.dmp.config;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.JobInfoEntity;
import com.lannovik.dmp.entity.JobLogEntity;
import com.lannovik.dmp.mapper.JobInfoMapper;
import com.lannovik.dmp.mapper.JobLogMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * Quartz配置中心
 *
 */
@Configuration
@NotProguard
public class QuartzConfig {

  private static final Logger log = LoggerFactory.getLogger(QuartzConfig.class);
  /**
   * Null when no Scheduler bean is present; init then registers nothing.
   */
  private Scheduler scheduler;

  private final JobLogMapper jobLogMapper;
  private final JobInfoMapper jobInfoMapper;


  @Autowired
  public QuartzConfig(JobLogMapper jobLogMapper, JobInfoMapper jobInfoMapper) {
    this.jobLogMapper = jobLogMapper;
    this.jobInfoMapper = jobInfoMapper;
  }

  //调度器可能不存在,非必须注入
  @Autowired(required = false)
  public void setScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  @PostConstruct
  public void init() throws SchedulerException {
    if(scheduler!=null){
      log.info("给任务调度器增加任务监听器");
      // jobListener builds a new listener on each call; only the one created here is registered.
      JobListener jobListener = this.jobListener();
      scheduler.getListenerManager().addJobListener(jobListener);
    }
  }

  public JobListener jobListener() {
    return new JobListener() {
      /**
       * 监听器名称
       */
      @Override
      public String getName() {
        return "jobLogListener";
      }

      /**
       * 在Trigger触发后，Job将要被执行时由Scheduler调用这个方法，
       */
      @Override
      public void jobToBeExecuted(JobExecutionContext context) {
        // The JobKey name is treated as the job id, the same key used later to look up
        // JobInfoEntity.
        String jobId = context.getJobDetail().getKey().getName();
        log.debug("开始执行job(jobId={}).", jobId);

        //将 jobLogEntity 提前放进context中,增加其它值 (JobExecutionContext可以在调度器内部和Job实例之间通信)
        JobLogEntity jobLogEntity = new JobLogEntity();
        context.setResult(jobLogEntity);
      }

      /**
       * Job的执行被TriggerListener否决时由Scheduler调用这个方法
       */
      @Override
      public void jobExecutionVetoed(JobExecutionContext context) {
        String jobId = context.getJobDetail().getKey().getName();
        log.debug("任务{}被触发器否决", jobId);
      }

      /**
       * 任务执行完毕后，记录到数据库
       */
      @Override
      public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        //获取执行前,封装好的日志数据
        JobLogEntity jobLogEntity = (JobLogEntity) context.getResult();

        // Relies on jobToBeExecuted having stored this object; the job may change its fields, but
        // the result must still be a JobLogEntity.
        jobLogEntity.setId(Utils.nanoId());
        String jobId = context.getJobDetail().getKey().getName();
        log.debug("job(jobId={})执行完毕.", jobId);
        jobLogEntity.setJobId(jobId);

        JobInfoEntity jobInfoEntity = jobInfoMapper.selectById(jobId);
        // A job without an info row is still logged, just without a name.
        if (jobInfoEntity != null) {
          jobLogEntity.setJobName(jobInfoEntity.getJobName());
        }

        Date fireTime = context.getFireTime();
        Date nextFireTime = context.getNextFireTime();
        long jobRunTime = context.getJobRunTime();
        // Milliseconds become seconds with three decimals, rounded half up, e.g. 1234 ms gives
        // 1.234 and 1500 ms gives 1.500.
        BigDecimal runtime = BigDecimal.valueOf(jobRunTime).divide(BigDecimal.valueOf(1000),3, RoundingMode.HALF_UP);
        jobLogEntity.setRunTime(runtime);

        // An exception sets state 0 and its message; otherwise a state the job already set is
        // kept, and only an unset state becomes 1.
        if (jobException != null) {
          jobLogEntity.setState(0);
          String message = jobException.getMessage();
          jobLogEntity.setLogInfo(message);
        }else{
          //为null,则成功
          if(jobLogEntity.getState()==null){
            jobLogEntity.setState(1);
          }
        }
        jobLogEntity.setFireTime(fireTime);
        jobLogEntity.setNextFireTime(nextFireTime);

        //非空,超过长度截取
        String logInfo = jobLogEntity.getLogInfo();
        // Log text longer than 2000 characters is cut to its first 2000, e.g. 2500 characters keep
        // indexes 0 to 1999; shorter or blank text is stored unchanged.
        if(StrUtil.isNotBlank(logInfo)&&logInfo.length()>2000){
          jobLogEntity.setLogInfo(logInfo.substring(0,2000));
        }else{
          jobLogEntity.setLogInfo(logInfo);
        }

        log.debug("保存任务日志:{}", JSONUtil.toJsonStr(jobLogEntity));
        //保存任务日志
        jobLogMapper.insert(jobLogEntity);
      }
    };
  }


}

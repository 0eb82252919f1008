/*
 * Serves the REST endpoints under /manage/job for running a Quartz scheduler and managing saved
 * scheduled jobs and their run logs. The scheduler-wide endpoints call the injected Scheduler
 * directly. The job and log endpoints hand their work to JobInfoService and wrap each result in
 * RespEntity. The controller itself only converts between JobInfoEntity, which stores options as a
 * JSON string, and JobInfoDTO, which carries them as a JobOptions object, and it turns the log
 * query's date strings into Date bounds.
 */
package com.lannovik.dmp.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.JobInfoEntity;
import com.lannovik.dmp.service.JobInfoService;
import com.lannovik.dmp.vo.JobInfoDTO;
import com.lannovik.dmp.vo.JobLogResp;
import com.lannovik.dmp.vo.JobOptions;
import com.lannovik.dmp.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 定时任务管理
 *
 */
@Tag(name = "定时任务管理")
@RequestMapping("/manage/job")
@RestController("jobController")
public class JobController {
    /**
     * Used only when listJobLog fails to parse a date bound.
     */
    private static final Logger log = LoggerFactory.getLogger(JobController.class);

    /**
     * Does all job persistence and scheduling work; every job endpoint delegates to it.
     */
    @Resource
    private JobInfoService jobInfoService;

    /**
     * The Quartz scheduler used by the status, standby and restart endpoints.
     */
    @Resource
    private Scheduler scheduler;

    @Operation(summary = "调度器状态")
    @GetMapping("/status")
    public RespEntity<Integer> getSchedulerStatus() throws SchedulerException {
        // Reports 0 when the scheduler is in standby or shut down, and 1 otherwise, so callers
        // cannot tell standby from shutdown.
        if(scheduler.isInStandbyMode() || scheduler.isShutdown()){
            return RespEntity.<Integer>success(0).setMessage("待机或者停止");
        }
        return RespEntity.<Integer>success(1).setMessage("运行");
    }

    @Operation(summary = "暂定调度器")
    @PostMapping("/standby")
    public RespEntity<Void> schedulerStandby() throws SchedulerException {
        // Standby stops triggers from firing but keeps the jobs, so the status endpoint reports 0
        // until restart is called.
        scheduler.standby();
        return RespEntity.success();
    }

    @Operation(summary = "重启调度器")
    @PostMapping("/restart")
    public RespEntity<Void> schedulerRestart() throws SchedulerException {
        // Scheduler.start resumes firing after standby; a Quartz scheduler that has been shut down
        // cannot be started again, and its SchedulerException propagates to the caller.
        scheduler.start();
        return RespEntity.success();
    }

    @Operation(summary = "重新加载所有任务")
    @PostMapping("/reloadAllJobs")
    public RespEntity<Void> reloadAllJobs() throws SchedulerException {
        jobInfoService.reloadAllJobs();
        return RespEntity.success();
    }

    @Operation(summary = "查询任务")
    @GetMapping("/findJobs")
    public RespEntity<Page<JobInfoDTO>> findJobs(@RequestParam(required = false) String jobName,
                                              @RequestParam(required = false)  String jobType,
                                              @RequestParam(required = false)  Integer enabled,
                                              @RequestParam(required = false, defaultValue = "1") Integer pageNo,
                                              @RequestParam(required = false, defaultValue = "20") Integer pageSize) {
        // pageNo defaults to 1 and pageSize to 20; blank filters are passed through as null.
        Page<JobInfoEntity> page = jobInfoService.findJobs(jobName, jobType, enabled, pageNo, pageSize);
        List<JobInfoEntity> list = page.getRecords();
        List<JobInfoDTO> respList = convertToJobInfoDTO(list);
        // The record type changes from entity to DTO, so a new Page is built and the paging
        // metadata is copied field by field; for example, total 45 with size 20 carries pages 3
        // and the current page number unchanged.
        Page<JobInfoDTO> page1 = new Page<>();
        page1.setRecords(respList);
        page1.setTotal(page.getTotal());
        page1.setSize(page.getSize());
        page1.setPages(page.getPages());
        page1.setCurrent(page.getCurrent());

        return RespEntity.success(page1);
    }

    @Operation(summary = "列出所有的任务")
    @GetMapping("/listJobs")
    @ResponseBody
    public  RespEntity<List<JobInfoDTO>> listJobs() {
        // Returns every job without paging, converted the same way as findJobs.
        List<JobInfoEntity> list = jobInfoService.getAllJobs();
        List<JobInfoDTO> respList = convertToJobInfoDTO(list);
        return RespEntity.success(respList);
    }

    /**
     * Builds one DTO per entity in list order and returns an empty list for an empty input.
     */
    private List<JobInfoDTO> convertToJobInfoDTO(List<JobInfoEntity> list) {
        List<JobInfoDTO> respList = new ArrayList<>();
        list.forEach(v -> {
            JobInfoDTO resp = new JobInfoDTO();
            // options is excluded from the bean copy because the entity holds a JSON string while
            // the DTO holds a JobOptions object; the next lines parse the string instead.
            BeanUtil.copyProperties(v, resp, "options");
            String json = v.getOptions();
            JobOptions jobOptions = JSONUtil.toBean(json, JobOptions.class);
            resp.setOptions(jobOptions);
            respList.add(resp);
        });
        return respList;
    }

    @Operation(summary = "删除任务")
    @PostMapping("/removeJob")
    public RespEntity<Void> removeJob(String jobId){
        // jobId comes from a plain request parameter and goes straight to the service.
        jobInfoService.removeJob(jobId);
        return RespEntity.success();
    }

    @Operation(summary = "保存或更新任务", description = "如果指任务id,则更新")
    @PostMapping("/saveJob")
    public RespEntity<String> saveJob(@RequestBody JobInfoDTO jobInfoDTO) {
        // Starts as an empty string, so a job saved without options stores "" rather than null;
        // otherwise the options are stored as pretty-printed JSON.
        String param = "";
        JobOptions options = jobInfoDTO.getOptions();
        if (options != null) {
            param = JSONUtil.toJsonPrettyStr(options);
        }
        JobInfoEntity jobInfoEntity = new JobInfoEntity();
        // The bean copy runs first, so the serialized options, timestamps and job id set
        // afterwards overwrite any copied values.
        BeanUtil.copyProperties(jobInfoDTO, jobInfoEntity);
        jobInfoEntity.setOptions(param);
        jobInfoEntity.setCreateTime(new Date());
        jobInfoEntity.setUpdateTime(new Date());
        String jobId = jobInfoDTO.getJobId();
        // A null, empty or whitespace-only jobId means create; any other value updates the job
        // with that id.
        if (StrUtil.isBlank(jobId)) {
            // 新增
            String id = Utils.nanoId();
            jobInfoEntity.setJobId(id);
            // Creating schedules the job at once, and the returned first fire time is formatted
            // into the success message.
            Date firstRunTime = jobInfoService.addJobToScheduler(jobInfoEntity);
            String msg = "添加成功.首次运行时间:" + DateUtil.format(firstRunTime, "yyyy-MM-dd HH:mm:ss");
            return RespEntity.success(msg);
        }else {
            // 修改
            jobInfoEntity.setJobId(jobId);
            // An update returns success with no message or first-run time.
            jobInfoService.updateJob(jobInfoEntity);
            return RespEntity.success();
        }
    }

    @Operation(summary = "立即执行任务")
    @PostMapping("/triggerJob")
    public RespEntity<Void> triggerJob(String jobId) {
        // Asks the service to run the job now, separately from its cron schedule.
        jobInfoService.triggerJob(jobId);
        return RespEntity.success();
    }

    @Operation(summary = "获取任务状态")
    @GetMapping("/getTriggerState")
    public RespEntity<String> getTriggerState(String jobId) {
        // Returns the trigger state text exactly as the service reports it.
        String state = jobInfoService.getTriggerState(jobId);
        return RespEntity.success(state);
    }

    @Operation(summary = "更新任务时间")
    @Parameters({
            @Parameter(name = "jobId", description = "任务ID"),
            @Parameter(name = "cron", description = "cron表达式")
    })
    @PostMapping("/modifyJobTime")
    public RespEntity<Void> modifyJobTime(String jobId, String cron) {
        // Replaces the job's cron expression through the service.
        jobInfoService.modifyJobTime(jobId, cron);
        return RespEntity.success();
    }

    @Operation(summary = "获取最近n次执行时间")
    @Parameters({
            @Parameter(name = "cron", description = "cron表达式"),
            @Parameter(name = "n", description = "次数")
    })
    @GetMapping("/getRecentTriggerTime")
    public RespEntity<List<String>> getRecentTriggerTime(String cron, @RequestParam(defaultValue = "10") int n) {
        // n defaults to 10; the service's list of formatted times is attached with setData after
        // an empty success response is created.
        List<String> recentTriggerTime = jobInfoService.getRecentTriggerTime(cron, n);
        return RespEntity.<List<String>>success().setData(recentTriggerTime);
    }


    @Operation(summary = "暂停一个任务")
    @PostMapping("/pauseJob")
    public RespEntity<String> pauseJob(String jobId) {
        // Declared to return a String, but the response carries no data.
        jobInfoService.pauseJob(jobId);
        return RespEntity.success();
    }

    @Operation(summary = "恢复一个任务")
    @PostMapping("/resumeJob")
    public RespEntity<Void> resumeJob(String jobId) {
        // Undoes pauseJob for the given job through the service.
        jobInfoService.resumeJob(jobId);
        return RespEntity.success();
    }

    @Operation(summary = "查询日志")
    @Parameters({
            @Parameter(name = "jobId", description = "任务Id"),
            @Parameter(name = "jobName", description = "任务名称(模糊查询)"),
            @Parameter(name = "startTime", description = "开始时间(yyyy-MM-dd)"),
            @Parameter(name = "endTime", description = "结束时间(yyyy-MM-dd)"),
            @Parameter(name = "logInfo", description = "日志信息(模糊查询)"),
            @Parameter(name = "state", description = "状态(1成功; 0失败)"),
            @Parameter(name = "pageNo", description = "页码"),
            @Parameter(name = "pageSize", description = "页码"),
    })
    @GetMapping("/listJobLog")
    public RespEntity<IPage<JobLogResp>> listJobLog(@RequestParam(required = false) String jobId,
                                                    @RequestParam(required = false) String jobName,
                                                    @RequestParam(required = false) String startTime,
                                                    @RequestParam(required = false) String endTime,
                                                    @RequestParam(required = false) Integer state,
                                                    @RequestParam(required = false) String logInfo,
                                                    @RequestParam(required = false, defaultValue = "1") Integer pageNo,
                                                    @RequestParam(required = false, defaultValue = "50") Integer pageSize) {
        // A blank start or end parameter leaves that bound null, which keeps that side of the
        // range open.
        Date startAtTime;
        Date endAtTime;
        try {
            // The appended millisecond suffix means startTime must arrive as "yyyy-MM-dd
            // HH:mm:ss"; a time ending 00:00:00 becomes 00:00:00:000, which opens the range at the
            // very start of that second. A bare date "yyyy-MM-dd" opens it at the start of its day.
            startAtTime = StrUtil.isNotBlank(startTime) ? DateUtil.parse(startTime + (startTime.length() == 10 ? " 00:00:00:000" : ":000"), "yyyy-MM-dd HH:mm:ss:SSS") : null;
            // Appending ":999" makes the end bound inclusive of its whole last second; a time
            // ending 23:59:59 becomes 23:59:59:999. A bare date takes in its whole day.
            endAtTime = StrUtil.isNotBlank(endTime) ? DateUtil.parse(endTime + (endTime.length() == 10 ? " 23:59:59:999" : ":999"), "yyyy-MM-dd HH:mm:ss:SSS") : null;
        }catch (Exception e) {
            // Any parse failure is wrapped in a BizException, logged, and rethrown unchecked
            // through ExceptionUtil.wrapRuntime, so the log query is never run with a bad date.
            String msg = "查询任务日志报错,日期格式不正确";
            BizException ex = new BizException(msg, e);
            log.error(msg, ex);
            throw ExceptionUtil.wrapRuntime(ex);
        }
        // pageNo defaults to 1 and pageSize to 50; state and logInfo are passed through unchanged.
        IPage<JobLogResp> result = jobInfoService.listJobLog(jobId, jobName, startAtTime, endAtTime, state, logInfo, pageNo, pageSize);
        return RespEntity.success(result);
    }

    @Operation(summary = "校验任务名称是否可用")
    @GetMapping("/validateJobName")
    public RespEntity<Boolean> validateJobName(String jobId, String jobName){
        // Passes both jobId and jobName to the service and returns its Boolean unchanged.
        Boolean r = jobInfoService.validateJobname(jobId, jobName);
        return RespEntity.success(r);
    }
}

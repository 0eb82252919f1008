/*
 * Serves as the base for Quartz jobs that are configured by stored job rows. The job key's name is
 * used as the row id, the row's options JSON becomes a JobOptions, and its parameter list becomes
 * a map from name to typed value for script execution. Subclasses call getJobInfo, then
 * getJobOptions, then getParamMap, each one using the previous result.
 */
package com.lannovik.dmp.job;

import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.entity.JobInfoEntity;
import com.lannovik.dmp.enums.SQLParamDataTypeEnum;
import com.lannovik.dmp.mapper.JobInfoMapper;
import com.lannovik.dmp.vo.JobOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

public abstract class BaseJob extends QuartzJobBean {

    /**
     * Injected by the container; it is private, so subclasses cannot reach this field.
     */
    @Resource
    private JobInfoMapper jobInfoMapper;
    
    
    /**
     * @Description 获取任务信息
     * @param context JobExecutionContext
     * @return JobInfoEntity
     */
    protected JobInfoEntity getJobInfo(JobExecutionContext context){
        JobDetail jobDetail = context.getJobDetail();
        // The Quartz job key name doubles as the primary key of the job row.
        String jobId = jobDetail.getKey().getName();
        return jobInfoMapper.selectById(jobId);
    }

    /**
     * @Description 获取JobOptions
     * @param jobInfoEntity 
     * @return com.lannovik.dmp.vo.JobOptions
     */
    protected JobOptions getJobOptions(JobInfoEntity jobInfoEntity){
        String options = jobInfoEntity.getOptions();

        // options holds the JSON form of JobOptions, including its script and parameter list.
        return JSONUtil.toBean(options, JobOptions.class);
    }

    /**
     * @Description 获取参数Map
     * @param jobOptions
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    protected Map<String, Object> getParamMap(JobOptions jobOptions) {
        List<JobOptions.Param> params = jobOptions.getParams();
        Map<String, Object> paramMap = new HashMap<>();
        // Each declared type is upper-cased and resolved with valueOf, so "varchar" looks up
        // VARCHAR and an unknown name throws IllegalArgumentException. If two params share a name,
        // the later value replaces the earlier one in the map.
        params.forEach(jobParam -> {
            String name = jobParam.getName();
            String value = jobParam.getValue();
            String type = jobParam.getType();
            SQLParamDataTypeEnum sqlParamDataTypeEnum = SQLParamDataTypeEnum.valueOf(type.toUpperCase());
            Object finalVal = sqlParamDataTypeEnum.convert(value);
            paramMap.put(name, finalVal);
        });
        return paramMap;
    }
}

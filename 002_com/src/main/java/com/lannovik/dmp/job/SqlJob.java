/*
 * Quartz job that runs a stored SQL template against a named data source. It loads the job row,
 * options and typed parameters through BaseJob, and also reads the data source name and SQL type
 * from the options. These go to the "sql" executor with RAW results and limit 0. The JobLogEntity
 * in the context result receives state, raw options and a text form of the result, and failures
 * are rethrown as JobExecutionException.
 */
package com.lannovik.dmp.job;

import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.entity.JobInfoEntity;
import com.lannovik.dmp.entity.JobLogEntity;
import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.executor.ExecutorFactory;
import com.lannovik.dmp.executor.ExecutorOptions;
import com.lannovik.dmp.executor.IExecutor;
import com.lannovik.dmp.mapper.JobInfoMapper;
import com.lannovik.dmp.service.DataSourceFileService;
import com.lannovik.dmp.vo.JobOptions;

import java.util.Map;

import javax.annotation.Resource;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Qualifier;

@Qualifier("sqlJob")
public class SqlJob extends BaseJob {
    @Resource
    private DataSourceFileService dataSourceFileService;
    @Resource
    private JobInfoMapper jobInfoMapper;

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        JobInfoEntity jobInfoEntity = getJobInfo(context);
        String options = jobInfoEntity.getOptions();
        JobOptions jobOptions = getJobOptions(jobInfoEntity);
        Map<String, Object> paramMap = getParamMap(jobOptions);
        // Only this job passes a data source name and SQL type to the executor; what it does with
        // a null type or data source is left to the executor.
        String ds = jobOptions.getDataSource();
        String sqlTemplate = jobOptions.getScript();
        String type = jobOptions.getType();

        IExecutor executor = ExecutorFactory.getExecutor("sql");
        JobLogEntity jobLogEntity = (JobLogEntity) context.getResult();
        Object res = null;
        try{
            // sqlTemplate is passed unchanged together with paramMap; any parameter substitution
            // is done by the executor.
            ExecutorOptions executorOptions = new ExecutorOptions()
                    .setSqlType(type)
                    .setScript(sqlTemplate)
                    .setDatasource(ds)
                    .setParam(paramMap)
                    .setReturnType(ReturnTypeEnum.RAW)
                    .setLimit(0);

            res = executor.execute(executorOptions);

            jobLogEntity.setState(1);
        }catch (Exception e){
            // The error is recorded with state 0 and rethrown so Quartz sees the failure. The
            // finally block still records the options, with a null logInfo.
            jobLogEntity.setState(0);
            throw new JobExecutionException(e);
        }finally {
            jobLogEntity.setParams(options);
            String logStr = null;
            // A null result leaves logInfo null. Numbers and Strings are logged as text, other
            // objects as JSON, and toString is the fallback if JSON conversion throws.
            if(res != null){
                try{
                    if(res instanceof Number){
                        logStr = res.toString();
                    }else if(res instanceof String){
                        logStr = res.toString();
                    }else{
                        logStr = JSONUtil.toJsonStr(res);
                    }
                }catch (Exception e){
                    logStr = res.toString();
                }
            }
            jobLogEntity.setLogInfo(logStr);
        }



    }

}

/*
 * Serves dashboard endpoints under /manage/dashboard that gather statistics from the injected
 * services and wrap each result in RespEntity. Access counts come from the log service, either
 * since startup or bucketed over a parsed time range. Pool health is built by matching each stored
 * data source config against the pools that the environment manager has loaded. The counts of APIs
 * and clients come from their own services. One endpoint runs a named script from the sys_spl
 * directory through the spl executor, after keeping the name inside that directory. The handlers
 * share no state beyond the injected services.
 */
package com.lannovik.dmp.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.EnvironmentManager;
import com.lannovik.dmp.entity.ApiAccessStatsEntity;
import com.lannovik.dmp.entity.ClientAccessStatsEntity;
import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.executor.ExecutorFactory;
import com.lannovik.dmp.executor.ExecutorOptions;
import com.lannovik.dmp.executor.IExecutor;
import com.lannovik.dmp.service.ApiClientService;
import com.lannovik.dmp.service.ApiInfoService;
import com.lannovik.dmp.service.ApiLogService;
import com.lannovik.dmp.service.DataSourceConfigService;
import com.lannovik.dmp.vo.DataSourceHealthVo;
import com.lannovik.dmp.vo.RespEntity;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统信息看板
 */
@Tag(name = "系统信息看板", description = "展示系统各种统计信息")
@RestController("dashboardController")
@RequestMapping("/manage/dashboard")
public class DashboardController {
    private static final Logger log = LoggerFactory.getLogger(DashboardController.class);
    @Resource
    private ApiLogService apiLogService;
    @Resource
    private EnvironmentManager environmentManager;
    @Resource
    private DataSourceConfigService dataSourceConfigService;
    @Resource
    private ApiInfoService apiInfoService;
    @Resource
    private ApiClientService apiClientService;

    /**
     * 从系统启动开始统计
     *
     * @return 统计信息
     */
    @Operation(summary = "访问情况统计", description = "返回的是从系统启动到现在的访问情况统计信息")
    @GetMapping("/accessStats")
    public RespEntity<Map<String, List<?>>> accessStats() {
        List<ApiAccessStatsEntity> apiAccessStats = apiLogService.getApiAccessStats();
        List<ClientAccessStatsEntity> clientAccessStats = apiLogService.getClientAccessStats();

        // The two lists are fetched separately and returned under the fixed keys apiAccessStats
        // and clientAccessStats, so callers read them by these names.
        Map<String, List<?>> result = new HashMap<>();
        result.put("apiAccessStats", apiAccessStats);
        result.put("clientAccessStats", clientAccessStats);
        return RespEntity.success(result);
    }

    /**
     * 按某时间段统计
     *
     * @param apiId       可选
     */
    @Operation(summary = "按时间段访问情况统计", description = "返回的是指定时间段内的访问情况统计信息")
    @Parameters({
            @Parameter(name = "apiId", description = "如果不指定apiId，则返回所有api的访问情况统计信息", required = false),
            @Parameter(name = "startAtTime", description = "开始时间 (yyyy-MM-dd ; yyyy-MM-dd HH)", required = true),
            @Parameter(name = "endAtTime", description = "结束时间() (yyyy-MM-dd ; yyyy-MM-dd HH)", required = true),
            @Parameter(name = "dimension", description = "统计维度，(hour:按小时统计,day:按天统计)", required = true)
    })
    @GetMapping("/apiAccessStatsByTime")
    public RespEntity<List<Map<String, Object>>> getApiAccessStatsByTime(@RequestParam(required = false) String apiId, String startAtTime, String endAtTime, String dimension) {
        Date date1, date2;
        // The dimension picks the parse pattern: hour expects yyyy-MM-dd HH and day expects
        // yyyy-MM-dd. The same dimension string is passed on to the service, so parsing and
        // bucketing agree. Any other value returns a failed response before any query runs.
        if (dimension.equals("hour")) {
            date1 = DateUtil.parse(startAtTime, "yyyy-MM-dd HH");
            date2 = DateUtil.parse(endAtTime, "yyyy-MM-dd HH");
        } else if (dimension.equals("day")) {
            date1 = DateUtil.parse(startAtTime, "yyyy-MM-dd");
            date2 = DateUtil.parse(endAtTime, "yyyy-MM-dd");
        } else {
            return RespEntity.failed("dimension参数错误");
        }
        // apiId is null when the parameter is omitted and is passed through unchanged.
        List<Map<String, Object>> list = apiLogService.getApiAccessStatsByTime(apiId, date1, date2, dimension);
        return RespEntity.success(list);
    }

    /**
     * 返回当前系统配置的数据源使用情况
     *
     * @return 数据源信息及使用情况信息
     */
    @Operation(summary = "数据源信息", description = "返回的是当前系统配置的数据源使用情况")
    @GetMapping("/dataSourceHealth")
    public RespEntity<List<DataSourceHealthVo>> dataSourceHealth() {
        List<DataSourceConfigEntity> dsList = dataSourceConfigService.listDataSourceConfig();
        // Loaded pools are keyed by data source name, so a configuration counts as loaded only
        // when its name matches a key here.
        Map<String, HikariDataSource> loadedDataSource = environmentManager.getLoadedDataSource();//已加载的数据源
        List<DataSourceHealthVo> list = new ArrayList<>();
        // Every stored configuration yields one entry, in listing order, whether or not a pool
        // exists for it.
        for (DataSourceConfigEntity dataSourceConfigEntity : dsList) {
            DataSourceHealthVo dataSourceHealthVo = new DataSourceHealthVo();
            String dsName = dataSourceConfigEntity.getName();
            dataSourceHealthVo.setDataSourceName(dsName);
            HikariDataSource dataSource = loadedDataSource.get(dsName);
            if (dataSource != null) {
                // The pool bean reports live figures, and the four counts below are read one after
                // another rather than as one snapshot.
                HikariPoolMXBean poolMXBean = dataSource.getHikariPoolMXBean();
                int totalConnections = poolMXBean.getTotalConnections();//连接池中连接总量
                int activeConnections = poolMXBean.getActiveConnections();//连接池中活动连接数量
                int idleConnections = poolMXBean.getIdleConnections();//连接池中空闲连接数量
                int waitingConnections = poolMXBean.getThreadsAwaitingConnection();//连接池中等待连接的线程数量
                dataSourceHealthVo.setDataSourceName(dsName);
                dataSourceHealthVo.setTotalConnections(totalConnections);
                dataSourceHealthVo.setActiveConnections(activeConnections);
                dataSourceHealthVo.setIdleConnections(idleConnections);
                dataSourceHealthVo.setWaitingConnections(waitingConnections);
                dataSourceHealthVo.setLoaded(true);
            } else {
                // An unloaded entry carries only its name and loaded=false, and its connection
                // counts are left unset.
                dataSourceHealthVo.setLoaded(false);
            }
            list.add(dataSourceHealthVo);
        }
        return RespEntity.success(list);
    }


    /**
     * 执行sys_spl目录下的统计spl脚本
     *
     * @param splName  spl文件名称
     * @param paramMap 参数集合,放在请求参数中
     * @return spl执行结果
     */
    @Operation(summary = "执行统计spl")
    @GetMapping(value = "/statsSpl/{splName}")
    public RespEntity<Object> statsSpl(@PathVariable(name = "splName") @Parameter(in = ParameterIn.PATH) String splName,
                                       @Parameter(in = ParameterIn.QUERY) @RequestParam(required = false) Map<String, Object> paramMap) throws Exception {

        // A bare name gets the extension added, so stats becomes stats.splx. A name that already
        // ends in .splx is left as it is.
        if (!StrUtil.endWith(splName, ".splx")) {
            splName = splName + ".splx";
        }
        // The name is resolved against sys_spl and normalized. If the result leaves that
        // directory, the request is refused before any script runs; for example, ../x becomes
        // x.splx, which does not start with sys_spl.
        Path splBase = Paths.get("sys_spl").normalize();
        if (!splBase.resolve(splName).normalize().startsWith(splBase)) {
            return RespEntity.failed("splName参数错误");
        }
        // The executor is given the path in the same sys_spl/name form that was checked above.
        splName = "sys_spl/" + splName;

        IExecutor executor = ExecutorFactory.getExecutor("spl");
        ExecutorOptions options = new ExecutorOptions();
        options.setScript(splName);
        // paramMap holds every query parameter of the request, because an unnamed Map bound with
        // RequestParam collects them all. It is handed to the script as its parameters, and the
        // result is asked for as a list. Exceptions from the executor propagate out of the
        // handler.
        options.setParam(paramMap);
        options.setReturnType(ReturnTypeEnum.LIST);
        Object result = executor.execute(options);

        return RespEntity.success(result);
    }

    @Operation(summary = "获取api数量", description = "返回的是当前系统中api的数量")
    @Parameter(name = "containDisabled", description = "是否包含禁用的api,不指定默认为false", required = false)
    @GetMapping("/apiCount")
    public RespEntity<Long> getApiCount(@RequestParam(required = false) Boolean containDisabled) {
        // containDisabled is null when the parameter is omitted and is passed through as it is, so
        // the service decides whatever default applies.
        long apiCount = apiInfoService.getApiCount(containDisabled);
        return RespEntity.success(apiCount);
    }


    @Operation(summary = "获取client数量", description = "返回的是当前系统中client的数量")
    @Parameter(name = "containDisabled", description = "是否包含禁用的client,不指定默认为false", required = false)
    @GetMapping("/clientCount")
    public RespEntity<Long> getClientCount(@RequestParam(required = false) Boolean containDisabled) {
        // As with the API count, a null containDisabled is passed through for the service to
        // handle.
        long clientCount = apiClientService.getClientCount(containDisabled);
        return RespEntity.success(clientCount);
    }
}

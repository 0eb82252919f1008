/*
 * Records API access logs, keeps per-API and per-client access counters, and serves log searches
 * and access statistics. Each saved log increments one counter row for its API and one for its
 * client, creating the row on first access; an instance lock held until the transaction ends keeps
 * these update-or-insert steps from racing within one process. Reads either page through raw logs
 * with optional filters or count logs per day or hour in memory. cleanStatsData resets both
 * counter tables but leaves the logs in place.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lannovik.dmp.entity.ApiAccessStatsEntity;
import com.lannovik.dmp.entity.ApiLogEntity;
import com.lannovik.dmp.entity.ClientAccessStatsEntity;
import com.lannovik.dmp.mapper.ApiAccessStatsMapper;
import com.lannovik.dmp.mapper.ApiLogMapper;
import com.lannovik.dmp.mapper.ClientAccessStatsMapper;
import com.lannovik.dmp.vo.ApiLogParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service("apiLogService")
public class ApiLogService {
    private static final Logger log = LoggerFactory.getLogger(ApiLogService.class);
    @Resource
    private ApiLogMapper apiLogMapper;

    @Resource
    private ApiAccessStatsMapper apiAccessStatsMapper;

    @Resource
    private ClientAccessStatsMapper clientAccessStatsMapper;


    /**
     * Serializes the update-then-insert of counters within this instance, held until the
     * transaction has ended. Without it, two concurrent first accesses could both see zero updated
     * rows and insert duplicate stat rows. It does not coordinate across processes.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * 保存日志
     */
    @Transactional(rollbackFor = Exception.class)
    @Async
    public void saveApiLog(ApiLogEntity apiLog) {
        // Because of @Async the caller returns at once; the log insert and both counter updates
        // then share one transaction on the async thread, so a failure rolls all three back.
        apiLogMapper.insert(apiLog);

        String apiId = apiLog.getApiId();
        String apiName = apiLog.getApiName();

        String clientId = apiLog.getClientId();
        String clientName = apiLog.getClientName();

        lock.lock();
        try {
            // 更新接口的访问次数 +1
            LambdaUpdateWrapper<ApiAccessStatsEntity> wrapper1 = new LambdaUpdateWrapper<>();
            wrapper1.setIncrBy(ApiAccessStatsEntity::getAccessCount, 1)
                    .eq(ApiAccessStatsEntity::getApiId, apiId);
            // update returns the affected row count; zero means this API has no stat row yet, so
            // one is created with count 1, and the next access increments it to 2.
            int count = apiAccessStatsMapper.update(wrapper1);
            if (count < 1) {
                ApiAccessStatsEntity apiAccessStatsEntity = new ApiAccessStatsEntity();
                apiAccessStatsEntity.setApiId(apiId);
                apiAccessStatsEntity.setApiName(apiName);
                apiAccessStatsEntity.setAccessCount(1);
                apiAccessStatsMapper.insert(apiAccessStatsEntity);
            }

            // 更新客户端的访问次数 +1
            LambdaUpdateWrapper<ClientAccessStatsEntity> wrapper2 = new LambdaUpdateWrapper<>();
            wrapper2.setIncrBy(ClientAccessStatsEntity::getAccessCount, 1)
                    .eq(ClientAccessStatsEntity::getClientId, clientId);
            // Same update-or-insert for the client, keyed by clientId; the client name is written
            // only when its row is first created.
            int update = clientAccessStatsMapper.update(wrapper2);
            if (update < 1) {
                ClientAccessStatsEntity clientAccessStatsEntity = new ClientAccessStatsEntity();
                clientAccessStatsEntity.setClientId(clientId);
                clientAccessStatsEntity.setClientName(clientName);
                clientAccessStatsEntity.setAccessCount(1);
                clientAccessStatsMapper.insert(clientAccessStatsEntity);
            }
        } finally {
            // released once the transaction has ended, so the next save sees the rows of this one
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    lock.unlock();
                }
            });
        }
    }

    /**
     * A null wrapper adds no condition, so every row in both counter tables is deleted; logs stay,
     * and the next saved log starts each counter at 1 again.
     */
    @Transactional(rollbackFor = Exception.class)
    public void cleanStatsData() {
        apiAccessStatsMapper.delete(null);
        clientAccessStatsMapper.delete(null);
    }

    /**
     * 分页查询
     */
    public Page<ApiLogEntity> find(ApiLogParam apiLogParam) {
        Date startAtTime = null;
        Date endAtTime = null;
        if (StrUtil.isNotBlank(apiLogParam.getVisitTimeStar())) {
            // Inputs are expected as yyyy-MM-dd HH:mm:ss; appending :000 to the start and :999 to
            // the end makes both bounds cover their whole second, e.g. 10:15:30 spans 10:15:30.000
            // to 10:15:30.999.
            startAtTime = DateUtil.parse(apiLogParam.getVisitTimeStar() + ":000", "yyyy-MM-dd HH:mm:ss:SSS");
        }

        if (StrUtil.isNotBlank(apiLogParam.getVisitTimeEnd())) {
            endAtTime = DateUtil.parse(apiLogParam.getVisitTimeEnd() + ":999", "yyyy-MM-dd HH:mm:ss:SSS");
        }

        LambdaQueryWrapper<ApiLogEntity> wrapper = new LambdaQueryWrapper<>();
        // Each condition is added only when its parameter is set; client name is a substring
        // match, runtime and visit time are inclusive ranges, and results come newest first.
        wrapper.eq(StrUtil.isNotBlank(apiLogParam.getId()), ApiLogEntity::getId, apiLogParam.getId())
                .like(StrUtil.isNotBlank(apiLogParam.getClientName()), ApiLogEntity::getClientName, apiLogParam.getClientName())
                .eq(StrUtil.isNotBlank(apiLogParam.getAppKey()), ApiLogEntity::getAppKey, apiLogParam.getAppKey())
                .eq(StrUtil.isNotBlank(apiLogParam.getClientIp()), ApiLogEntity::getClientIp, apiLogParam.getClientIp())
                .ge(apiLogParam.getRuntimeGE() != null, ApiLogEntity::getRuntime, apiLogParam.getRuntimeGE())
                .le(apiLogParam.getRuntimeLE() != null, ApiLogEntity::getRuntime, apiLogParam.getRuntimeLE())
                .ge(startAtTime != null, ApiLogEntity::getVisitTime, startAtTime)
                .le(endAtTime != null, ApiLogEntity::getVisitTime, endAtTime)
                .eq(apiLogParam.getStatus() != null, ApiLogEntity::getStatus, apiLogParam.getStatus())
                .orderByDesc(ApiLogEntity::getVisitTime);

        return apiLogMapper.selectPage(Page.of(apiLogParam.getPageNo(), apiLogParam.getPageSize()), wrapper);
    }

    /**
     * "day" widens both bounds to whole days, "hour" the end to its whole hour. Any other
     * dimension returns null.
     */
    public List<Map<String, Object>> getApiAccessStatsByTime(String apiId, Date startAtTime, Date endAtTime, String dimension) {
        // For day, e.g. a start at 14:20 moves to 00:00:00.000 of that day and the end to
        // 23:59:59.999 of its day; for hour only the end is widened, to the last millisecond of
        // its hour.
        if (dimension.equals("day")) {
            startAtTime = DateUtil.beginOfDay(startAtTime);
            endAtTime = DateUtil.endOfDay(endAtTime);
        } else if (dimension.equals("hour")) {
            endAtTime = DateUtil.endOfHour(endAtTime);
        }

        LambdaQueryWrapper<ApiLogEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.ge(ApiLogEntity::getVisitTime, startAtTime)
                .le(ApiLogEntity::getVisitTime, endAtTime)
                .eq(StrUtil.isNotBlank(apiId), ApiLogEntity::getApiId, apiId)
                .orderByAsc(ApiLogEntity::getVisitTime);
        // All matching logs are loaded and counted in memory rather than grouped by the database.
        List<ApiLogEntity> apiLogList = apiLogMapper.selectList(wrapper);


        if (dimension.equals("day")) {
            // Keys look like yyyy-MM-dd; groupingBy yields a HashMap, so entries are not in time
            // order and days without visits are absent.
            Map<String, Long> result = apiLogList.stream().collect(Collectors.groupingBy(apiLog -> DateUtil.format(apiLog.getVisitTime(), "yyyy-MM-dd"), Collectors.counting()));
            List<Map<String, Object>> resultList = new ArrayList<>();
            for (Map.Entry<String, Long> stringLongEntry : result.entrySet()) {
                Map<String, Object> map = new HashMap<>();
                map.put("dimension", stringLongEntry.getKey());
                map.put("count", stringLongEntry.getValue().intValue());
                resultList.add(map);
            }
            return resultList;
        } else if (dimension.equals("hour")) {
            // Same as the day case, with keys down to the hour, e.g. yyyy-MM-dd HH.
            Map<String, Long> result = apiLogList.stream().collect(Collectors.groupingBy(apiLog -> DateUtil.format(apiLog.getVisitTime(), "yyyy-MM-dd HH"), Collectors.counting()));
            List<Map<String, Object>> resultList = new ArrayList<>();
            for (Map.Entry<String, Long> stringLongEntry : result.entrySet()) {
                Map<String, Object> map = new HashMap<>();
                map.put("dimension", stringLongEntry.getKey());
                map.put("count", stringLongEntry.getValue().intValue());
                resultList.add(map);
            }
            return resultList;
        }
        // Reached for any other dimension, after the query above has already run.
        return null;
    }

    /**
     * Highest access count first.
     */
    public List<ApiAccessStatsEntity> getApiAccessStats() {
        LambdaQueryWrapper<ApiAccessStatsEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByDesc(ApiAccessStatsEntity::getAccessCount);
        return apiAccessStatsMapper.selectList(wrapper);
    }

    /**
     * Highest access count first.
     */
    public List<ClientAccessStatsEntity> getClientAccessStats() {
        LambdaQueryWrapper<ClientAccessStatsEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByDesc(ClientAccessStatsEntity::getAccessCount);
        return clientAccessStatsMapper.selectList(wrapper);
    }
}

/*
 * Records login and module-access log rows and reads them back as filtered pages or as chart data.
 * Both save methods give the entity a new ObjectId string before inserting it. The page queries
 * add each filter only when its argument is present, sort newest first, and map the entities to
 * DTOs with OrikaUtil. The chart methods wrap the username in SQL wildcards and hand all arguments
 * to custom mapper queries.
 */
package com.syritia.core.service;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.syritia.core.entity.LoginLog;
import com.syritia.core.entity.ModuleLog;
import com.syritia.core.mapper.LoginLogMapper;
import com.syritia.core.mapper.ModuleLogMapper;
import com.syritia.core.util.OrikaUtil;
import com.syritia.core.vo.EchartsDataDto;
import com.syritia.core.vo.LoginLogDto;
import com.syritia.core.vo.ModuleLogDto;
import com.syritia.core.vo.PageResult;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Title: LogService
 * description: 日志服务类
 */
@Slf4j
@Service
public class LogService {

    @Resource
    private LoginLogMapper loginLogMapper;
    @Resource
    private ModuleLogMapper moduleLogMapper;

    /**
     * 保存登录日志
     * @param loginLog 登录日志
     */
    public void saveLoginLog(LoginLog loginLog) {
        // The id is always generated here, so any id the caller set is overwritten.
        String id = IdUtil.objectId();
        loginLog.setId(id);
        loginLogMapper.insert(loginLog);
    }

    /**
     * 分页获取登录日志
     * @param beginTime 起始时间
     * @param endTime 结束时间
     * @param username 用户名
     * @param pageNo 当前页
     * @param pageSize 每页大小
     * @return 分页数据
     */
    public PageResult<LoginLogDto> getLoginLogList(Date beginTime, Date endTime, String username, Integer pageNo, Integer pageSize) {
        QueryWrapper<LoginLog> wrapper = new QueryWrapper<>();
        // A null bound drops its clause, and both bounds are inclusive. With only beginTime set,
        // every login at or after that moment matches.
        wrapper.lambda().ge(beginTime != null, LoginLog::getLoginTime, beginTime);
        wrapper.lambda().le(endTime != null, LoginLog::getLoginTime, endTime);
        // MyBatis-Plus like wraps the value as %value%, so "adm" matches "sysadmin". A blank
        // username adds no filter.
        wrapper.lambda().like(StrUtil.isNotBlank(username), LoginLog::getUsername, username);
        wrapper.lambda().orderByDesc(LoginLog::getLoginTime);

        // selectPage fills this page object with the total, which is why PageResult.convert takes
        // page and not only the records.
        Page<LoginLog> page = Page.of(pageNo, pageSize);
        Page<LoginLog> loginLogPage = loginLogMapper.selectPage(page, wrapper);
        List<LoginLogDto> loginLogDtos = OrikaUtil.mapAsList(loginLogPage.getRecords(), LoginLogDto.class);

        return PageResult.convert(page, loginLogDtos);
    }

    /**
     * 获取登录图表数据
     * @param beginTime 起始时间
     * @param endTime 结束时间
     * @param username 用户名
     * @return 图表数据
     */
    public List<EchartsDataDto> getLoginLogChartData(Date beginTime, Date endTime, String username) {
        // The wildcards are added by hand because this value goes straight to a custom mapper
        // method and not through a wrapper's like. An empty string becomes "%%", while null is
        // passed on unchanged.
        if (username != null) {
            username = "%" + username + "%";
        }
        return loginLogMapper.getLoginChartData(beginTime, endTime, username);
    }

    /**
     * 保存模块访问日志
     * @param moduleLog 模块访问日志
     */
    public void saveModuleLog(ModuleLog moduleLog) {
        String id = IdUtil.objectId();
        moduleLog.setId(id);
        moduleLogMapper.insert(moduleLog);
    }

    /**
     * 分页获取模块访问日志
     * @param beginTime 起始时间
     * @param endTime 结束时间
     * @param moduleId 模块Id
     * @param username 用户名
     * @param pageNo 当前页
     * @param pageSize 每页大小
     * @return 分页数据
     */
    public PageResult<ModuleLogDto> getModuleLogList(Date beginTime, Date endTime, String moduleId, String username, Integer pageNo, Integer pageSize) {
        QueryWrapper<ModuleLog> wrapper = new QueryWrapper<>();
        // The module id must match exactly, while the username is a fuzzy match. Every clause is
        // skipped when its argument is null or blank.
        wrapper.lambda().ge(beginTime != null, ModuleLog::getAccessTime, beginTime)
                .le(endTime != null, ModuleLog::getAccessTime, endTime)
                .eq(StrUtil.isNotBlank(moduleId), ModuleLog::getModuleId, moduleId)
                .like(StrUtil.isNotBlank(username), ModuleLog::getUsername, username)
                .orderByDesc(ModuleLog::getAccessTime);

        Page<ModuleLog> page = Page.of(pageNo, pageSize);
        Page<ModuleLog> moduleLogPage = moduleLogMapper.selectPage(page, wrapper);
        List<ModuleLogDto> moduleLogDtos = OrikaUtil.mapAsList(moduleLogPage.getRecords(), ModuleLogDto.class);

        return PageResult.convert(page, moduleLogDtos);
    }

    /**
     * 获取模块访问图表数据
     * @param beginTime 起始时间
     * @param endTime 结束时间
     * @param moduleId 模块Id
     * @param username 用户名
     * @return 图表数据
     */
    public List<EchartsDataDto> getModuleLogChartData(Date beginTime, Date endTime, String moduleId, String username) {
        // The same wildcard handling as the login chart applies here. moduleId is passed as given,
        // with no blank check.
        if (username != null) {
            username = "%" + username + "%";
        }
        return moduleLogMapper.getModuleChartData(beginTime, endTime, moduleId, username);
    }
}

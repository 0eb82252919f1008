/*
 * Exposes the /log endpoints, which write and read module-access and login records. The save
 * endpoint builds a ModuleLog from the request's IP address, the current server time and the
 * logged-in Shiro user, then hands it to LogService. Every read endpoint passes its filters to
 * LogService unchanged and wraps the result in RespEntity. The paged reads return a PageResult,
 * and the chart reads return a list of EchartsDataDto over the same filters without paging. Time
 * filters are bound from text in the form "yyyy-MM-dd HH:mm:ss".
 */
package com.syritia.core.controller;

import cn.hutool.core.util.StrUtil;

import com.syritia.core.BizException;
import com.syritia.core.entity.ModuleLog;
import com.syritia.core.service.LogService;
import com.syritia.core.util.SyritiaUtil;
import com.syritia.core.vo.EchartsDataDto;
import com.syritia.core.vo.LoginLogDto;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.ModuleLogDto;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日志管理
 *
 */
@Tag(name = "日志管理")
@RestController
@RequestMapping(value = "/log", produces = "application/json")
public class LogController {

    private static final Logger log = LoggerFactory.getLogger(LogController.class);

    @Resource
    private LogService logService;

    /**
     * Records one visit to a module by the current user; the caller supplies only moduleId, and
     * every other field is taken from the request and the session.
     */
    @Operation(summary = "添加模块日志", method = "POST" )
    @PostMapping("saveModuleLog")
    public RespEntity<Void> saveModuleLog(HttpServletRequest request, String moduleId) {
        // StrUtil.isBlank is true for null, "" and whitespace-only values such as "  ", so each of
        // these fails here before the subject is read or anything is written.
        if (StrUtil.isBlank(moduleId)) {
            throw new BizException("保存模块日志失败，模块ID不能为空");
        }

        // The Shiro principal is cast to LoginUser, and its id, username and organ id are copied
        // onto the log entry.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ModuleLog moduleLog = new ModuleLog();
        String ip = SyritiaUtil.getIpAddress(request);
        moduleLog.setIp(ip);
        // The access time is taken from the server clock when the request is handled, not from
        // anything the client sends.
        moduleLog.setAccessTime(new Date());
        moduleLog.setUserId(loginUser.getId());
        moduleLog.setUsername(loginUser.getUsername());
        moduleLog.setOrganId(loginUser.getOrganId());
        moduleLog.setModuleId(moduleId);

        logService.saveModuleLog(moduleLog);

        return RespEntity.ok();
    }

    /**
     * Passes the time range, moduleId and username straight to the service. pageNo and pageSize
     * default to 1 and 10, so a request with no paging parameters asks for the first ten entries.
     */
    @Schema(description = "获取模块日志")
    @GetMapping("moduleLog")
    public RespEntity<PageResult<ModuleLogDto>> moduleLog(@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date beginTime,
                                                          @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endTime,
                                                          String moduleId, String username,
                                                          @RequestParam(required = false,defaultValue = "1") Integer pageNo,
                                                          @RequestParam(required = false,defaultValue = "10") Integer pageSize){
        PageResult<ModuleLogDto> pageResult = logService.getModuleLogList(beginTime, endTime, moduleId, username, pageNo, pageSize);

        return RespEntity.ok(pageResult);
    }

    /**
     * Uses the same filters as moduleLog but has no paging, so the chart series covers every entry
     * the service matches for that range.
     */
    @Schema(description = "获取模块日志统计图数据")
    @GetMapping("moduleLogChartData")
    public RespEntity<List<EchartsDataDto>> moduleLogChartData(@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date beginTime,
                                                               @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endTime,
                                                               String moduleId, String username){
        List<EchartsDataDto> echartsDataDtos = logService.getModuleLogChartData(beginTime, endTime, moduleId, username);

        return RespEntity.ok(echartsDataDtos);
    }

    /**
     * Paged login records, filtered by time range and username only, because login entries have no
     * module filter. Paging defaults are 1 and 10, as for module logs.
     */
    @Schema(description = "获取登录日志")
    @GetMapping("loginLog")
    public RespEntity<PageResult<LoginLogDto>> loginLog(@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date beginTime,
                                                        @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endTime,
                                                        String username,
                                                        @RequestParam(required = false,defaultValue = "1") Integer pageNo,
                                                        @RequestParam(required = false,defaultValue = "10") Integer pageSize){
        PageResult<LoginLogDto> pageResult = logService.getLoginLogList(beginTime, endTime, username, pageNo, pageSize);

        return RespEntity.ok(pageResult);
    }

    /**
     * Supplies chart data for login records with the same filters as loginLog and no paging.
     */
    @Schema(description = "获取登录日志统计图数据")
    @GetMapping("loginLogChartData")
    public RespEntity<List<EchartsDataDto>> loginLogChartData(@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date beginTime,
                                                              @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endTime,
                                                              String username){
        List<EchartsDataDto> echartsDataDtos = logService.getLoginLogChartData(beginTime, endTime, username);

        return RespEntity.ok(echartsDataDtos);
    }

}

package com.lannovik.dmp.config;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.servlet.ServletUtil;
import cn.hutool.json.JSONUtil;

import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.ApiClientEntity;
import com.lannovik.dmp.entity.ApiLogEntity;
import com.lannovik.dmp.service.ApiLogService;
import com.lannovik.dmp.vo.ApiInfoDTO;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * WebMvc配置
 */
@Configuration
@NotProguard
public class WebConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebConfig.class);

    /**
     * Used only by afterCompletion to save each access record.
     */
    @Resource
    private ApiLogService apiLogService;

    @Bean
    public CorsFilter corsFilter() {
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        CorsConfiguration config = new CorsConfiguration();
        config.setAllowCredentials(false); // 跨域不带cookies: 跨域调用以JSESSIONID请求头携带token
        config.addAllowedOriginPattern("*"); // 允许向该服务器提交请求的URI,*表示全部允许
        config.setAllowedMethods(Collections.singletonList("*")); // 允许访问的方式
        config.setAllowedHeaders(Collections.singletonList("*")); // 允许header中各种headername
        // Browsers may cache the preflight answer for 10 hours (36000 seconds) before asking
        // again.
        config.setMaxAge(Duration.ofHours(10));
        // 给所有路径应用该CORS配置
        source.registerCorsConfiguration("/**", config);
        return new CorsFilter(source);
    }

    /**
     * 注册拦截器
     *
     * @param registry registry
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(handlerInterceptor()).addPathPatterns("/api/**");
    }

    /**
     * 接口访问日志拦截器
     *
     * @return handlerInterceptor
     */
    @Bean
    public HandlerInterceptor handlerInterceptor() {
        return new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
                // Parameters are printed line by line only at debug level, so the map is not built
                // otherwise.
                if (log.isDebugEnabled()) {
                    Map<String, String> paramMap = ServletUtil.getParamMap(request);
                    StringBuilder sb = new StringBuilder();
                    paramMap.forEach((name, value) -> sb.append("\t").append(name).append(":").append(value).append("\n"));
                    log.debug("\n访问接口 {}\n参数: \n{}", request.getRequestURL(), sb);
                }
                // The start time travels on the request itself, so one interceptor instance can
                // serve concurrent requests without shared state; afterCompletion relies on this
                // attribute being set.
                long startTime = System.currentTimeMillis();
                request.setAttribute("__START_TIME__", startTime);
                return true;
            }

            @Override
            public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
                // Runtime is wall-clock milliseconds from preHandle to completion, e.g. start 1000
                // and end 1250 gives 250.
                long startTime = (long) request.getAttribute("__START_TIME__");
                long endTime = System.currentTimeMillis();
                long executeTime = endTime - startTime;

                // Both attributes are read as set by other code; only the client's absence is
                // checked before use.
                ApiClientEntity client = (ApiClientEntity) request.getAttribute("__CLIENT_INFO__");
                ApiInfoDTO apiInfo = (ApiInfoDTO) request.getAttribute("__API_INFO__");
                if (client == null) {//说明并不是成功访问
                    return;
                }
                // The message is filled only at debug level, but the timing is computed regardless
                // because the log record needs it.
                log.debug(">>客户端 [{}] 访问接口 [{}] 执行了{}毫秒<<", client.getName(), request.getRequestURL(), executeTime);
                //记录错误信息
                // an exception that an exception handler turned into a response comes as this attribute
                if (ex == null) {
                    ex = (Exception) request.getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE);
                }
                String errMsg = null;
                if (ex != null) {
                    log.info(">>客户端 [{}] 访问接口 [{}] 发生错误:{}<<", client.getName(), request.getRequestURL(), ex.getMessage());
                    log.error("", ex);
                    // The full message is kept for the record, capped below so the stored text
                    // stays bounded: a 2500-character message keeps its first 2000 characters plus
                    // the omission marker.
                    errMsg = ExceptionUtil.getMessage(ex);
                    if (errMsg.length() > 2000) {
                        errMsg = errMsg.substring(0, 2000) + "\n(省略......)";
                    }
                }

                //获取原始ip，转发请求的情况
                String xForwardedForHeader = request.getHeader("X-Forwarded-For");
                String ip = null;
                if (xForwardedForHeader == null) {
                    ip = request.getRemoteAddr();
                } else {
                    // Behind proxies the header holds "client, proxy1, ...", so the first
                    // comma-separated entry is taken as the caller's address.
                    ip = xForwardedForHeader.split(",")[0];
                }

                // The IPv6 loopback form is stored as the readable word localhost.
                if (ip.equals("0:0:0:0:0:0:0:1")) {
                    ip = "localhost";
                }

                Map<String, String> paramMap = ServletUtil.getParamMap(request);
                // Parameters are stored as pretty-printed JSON; a parameter with several values
                // contributes one value through the map.
                String paramJson = JSONUtil.toJsonPrettyStr(paramMap);

                ApiLogEntity apiLogEntity = new ApiLogEntity();
                apiLogEntity.setId(Utils.nanoId());
                apiLogEntity.setAppKey(client.getAppKey());
                apiLogEntity.setClientId(client.getId());
                apiLogEntity.setRuntime(executeTime);
                apiLogEntity.setClientName(client.getName());
                apiLogEntity.setVisitTime(new Date(startTime));
                apiLogEntity.setClientIp(ip);
                apiLogEntity.setErrorMsg(errMsg);
                apiLogEntity.setParam(paramJson);
                apiLogEntity.setApiId(apiInfo.getId());
                apiLogEntity.setApiName(apiInfo.getName());
                apiLogEntity.setApiPath(apiInfo.getPath());
                // Status 0 marks a failed call and 1 a successful one, keyed on whether an error
                // message was captured.
                if (StrUtil.isNotEmpty(errMsg)) {//有错误
                    apiLogEntity.setStatus(0);
                } else {
                    apiLogEntity.setStatus(1);
                }
                // A failure while saving is only logged, so logging problems never propagate out
                // of request completion.
                try {
                    apiLogService.saveApiLog(apiLogEntity);
                } catch (Exception e) {
                    log.error("保存接口访问日志出现错误", e);
                }
            }
        };
    }

}

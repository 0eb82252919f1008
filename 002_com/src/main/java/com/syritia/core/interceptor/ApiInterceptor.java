/*
 * Spring MVC interceptor that admits a request only when the client address, resolved by
 * SyritiaUtil.getIpAddress, equals an entry of the configured IP white list. A rejected request
 * gets status 401 and goes no further; an accepted one continues to the handler. Both outcomes are
 * logged at debug level with the request URI.
 */
package com.syritia.core.interceptor;

import com.syritia.core.config.SysProperties;
import com.syritia.core.util.SyritiaUtil;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
  *
  * @Description: ApiInterceptor
  */
public class ApiInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ApiInterceptor.class);

    @Resource
    private SysProperties sysProperties;
    /**
     * 在业务处理器处理请求之前被调用
     * 如果返回false
     * 从当前的拦截器往回执行所有拦截器的afterCompletion(),再退出拦截器链
     *
     * 如果返回true
     * 执行下一个拦截器,直到所有的拦截器都执行完毕
     * 再执行被拦截的Controller
     * 然后进入拦截器链
     * 从最后一个拦截器往回执行所有的postHandle()
     * 接着再从最后一个拦截器往回执行所有的afterCompletion()
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws Exception {
        String clientIp = SyritiaUtil.getIpAddress(request);
        List<String> ipWhiteList = this.sysProperties.getIpWhiteList();

        boolean flag=false;
        // Entries are compared by exact string equality, so there are no ranges or wildcards, and
        // an empty list rejects every request.
        for(String ip:ipWhiteList){
            if(clientIp.equals(ip)){
                flag=true;
                break;
            }
        }
        //不在白单则返回false
        if(!flag){
            log.debug("[apirequest] ip {} not in white list,request uri: {}",clientIp,request.getRequestURI());
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            // Returning false stops the handler from running; the 401 status is sent with no
            // response body.
            return false;
        }
        log.debug("[apirequest] ip {} in white list,request uri: {}",clientIp,request.getRequestURI());
        return true;
    }
}

/*
 * Servlet filter that tags each request with a fresh Hutool objectId, stored in the SLF4J MDC
 * under tid so that log output written during the request can include it.
 */
package com.syritia.core.filter;

import cn.hutool.core.util.IdUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;

/**
  *
  * @Description: TraceIdFilter 链路追踪
  */
public class TraceIdFilter implements Filter{
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try{
            String tid= IdUtil.objectId();
            MDC.put("tid",tid);
            filterChain.doFilter(servletRequest,servletResponse);
        }finally {
            // Removing in finally keeps the id from carrying over to the next request served on a
            // reused thread.
            MDC.remove("tid");
        }
    }

}

/*
 * Lets clients send the session id in a JSESSIONID request header instead of a cookie; when the
 * header is blank, Shiro's usual cookie and URL lookup applies.
 */
package com.syritia.core.shiro;

import cn.hutool.core.util.StrUtil;

import java.io.Serializable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.apache.shiro.web.util.WebUtils;

/**
 * session管理器: the session id is taken from the JSESSIONID request header that login hands out,
 * else from the cookie (or URL) as usual
 */
public class CustomerWebSessionManager extends DefaultWebSessionManager {

    private static final String TOKEN_HEADER = "JSESSIONID";

    @Override
    protected Serializable getSessionId(ServletRequest request, ServletResponse response) {
        String token = WebUtils.toHttp(request).getHeader(TOKEN_HEADER);
        // A missing or blank header falls back to Shiro's usual lookup, so cookie-based browsers
        // keep working.
        if (StrUtil.isBlank(token)) {
            return super.getSessionId(request, response);
        }
        // These request attributes are the ones Shiro sets itself for a cookie id, marking where
        // the id came from and that it is to be used for this request.
        request.setAttribute(ShiroHttpServletRequest.REFERENCED_SESSION_ID_SOURCE, "header");
        request.setAttribute(ShiroHttpServletRequest.REFERENCED_SESSION_ID, token);
        request.setAttribute(ShiroHttpServletRequest.REFERENCED_SESSION_ID_IS_VALID, Boolean.TRUE);
        request.setAttribute(ShiroHttpServletRequest.SESSION_ID_URL_REWRITING_ENABLED, isSessionIdUrlRewritingEnabled());
        // The raw header value becomes the session id; an unknown id is then handled by the
        // session lookup like any other.
        return token;
    }
}

package com.syritia.core.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 工具类
 */
public class SyritiaUtil {

    /**
     * 获取原始ip: the first hop of X-Forwarded-For when a proxy forwarded the request, else the
     * remote address
     */
    public static String getIpAddress(HttpServletRequest request) {
        String xForwardedForHeader = request.getHeader("X-Forwarded-For");
        if (xForwardedForHeader == null) {
            return request.getRemoteAddr();
        }
        return xForwardedForHeader.split(",")[0];
    }

    /**
     * A path as a LIKE pattern that matches itself: "_" and "%" in a name are no wildcards, so
     * /a_b never selects /aXb.
     */
    public static String escapeLike(String path) {
        return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}

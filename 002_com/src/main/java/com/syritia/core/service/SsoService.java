/*
 * Supports single sign-on URLs. getParams gathers the values of configured parameter names from an
 * incoming request. getRealUrl fills ${...} placeholders in a URL template from such a map. The
 * map that getParams returns has the form getRealUrl takes, keyed by parameter name.
 */
package com.syritia.core.service;

import cn.hutool.extra.template.Template;
import cn.hutool.extra.template.TemplateConfig;
import cn.hutool.extra.template.TemplateEngine;
import cn.hutool.extra.template.TemplateUtil;

import com.syritia.core.config.ShiroProperties;
import com.syritia.core.config.SsoProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SsoService {

    private static final Logger log = LoggerFactory.getLogger(SsoService.class);

    @Resource
    private ShiroProperties shiroProperties;

    @Resource
    private SsoProperties ssoProperties;

    @Resource
    private UserService userService;

    @Resource
    private OrganService organService;

    @Resource
    private RoleService roleService;

    @Resource
    private ModuleService moduleService;

    @Resource
    private LogService logService;

    /**
     * 按配置的参数名依次从请求参数、请求头、Cookie中获取参数值
     *
     * @param request
     * @param response
     * @return 参数名与参数值的集合
     */
    public Map getParams(HttpServletRequest request, HttpServletResponse response) {
        // Keys are the configured names, and values are Strings or null.
        Map params = new HashMap();
        List<String> paramNames = ssoProperties.getParamNames();

        // For each name the lookup order is request parameter, then header, then cookie, and the
        // first non-null source wins.
        for (String paramName : paramNames) {
            String paramValue = request.getParameter(paramName);
            if (paramValue == null) {
                paramValue = request.getHeader(paramName);
            }
            if (paramValue == null) {
                Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    // The loop does not break, so when several cookies share the name, the last
                    // one wins.
                    for (Cookie cookie : cookies) {
                        if (cookie.getName().equals(paramName)) {
                            paramValue = cookie.getValue();
                        }
                    }
                }
            }
            // A name found in no source is still stored, with a null value.
            params.put(paramName, paramValue);
        }
        return params;
    }

    /**
     * 替换${}中的参数值
     * @param url 包含参数的URL
     * @param params 参数键值对的集合
     * @return 替换参数后的URL
     */
    public String getRealUrl(String url, Map params) {
        // A new engine is built on each call from Hutool's default TemplateConfig, and the URL
        // text itself is the template, so each ${name} is replaced from the matching map entry.
        TemplateEngine engine = TemplateUtil.createEngine(new TemplateConfig());
        Template template = engine.getTemplate(url);
        return template.render(params);
    }

    /**
     * Manual check: renders a sample URL whose two ${name} placeholders both become tester, then
     * prints it.
     */
    public static void main(String[] args) {
        SsoService ssoService = new SsoService();
        Map map = new HashMap();
        map.put("name", "tester");
        String url = ssoService.getRealUrl("http://localhsot:8080?name=${name}&name=${name}", map);
        System.out.println(url);
    }
}

/*
 * Redirects the site root to a start page. It uses the login URL from ShiroProperties, or
 * "/static/index.html" when that URL is blank or is "/" itself.
 */
package com.syritia.core.controller;

import cn.hutool.core.util.StrUtil;

import com.syritia.core.config.ShiroProperties;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/")
public class IndexController {

    private static final Logger log = LoggerFactory.getLogger(IndexController.class);

    @Resource
    private ShiroProperties shiroProperties;

    @RequestMapping("/")
    public void index(HttpServletResponse response) throws IOException {
        String indexUrl = shiroProperties.getLoginUrl();
        // Treating "/" like blank stops the root from redirecting to itself in an endless loop.
        if (StrUtil.isBlank(indexUrl) || "/".equals(indexUrl)) {
            indexUrl = "/static/index.html";
        }
        response.sendRedirect(indexUrl);
    }
}

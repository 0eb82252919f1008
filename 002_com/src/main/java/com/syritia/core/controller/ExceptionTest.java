/*
 * Test endpoints under /test that deliberately fail or exercise the HTTP session, so the
 * application's error responses and session handling can be observed. status500 raises an
 * ArithmeticException, status600 throws a BizException, and session sets one attribute and reads
 * it back into a text report.
 */
package com.syritia.core.controller;

import com.syritia.core.BizException;
import com.syritia.core.vo.RespEntity;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "测试")
@RestController
@RequestMapping(value = "/test", produces = "application/json", consumes = "*/*")
public class ExceptionTest {

    private static final Logger log = LoggerFactory.getLogger(ExceptionTest.class);

    @Schema(description = "系统内部错误")
    @PostMapping("status500")
    public void status500() {
        Subject subject = SecurityUtils.getSubject();
        Object principal = subject.getPrincipal();
        int a = 1;
        int b = 0;
        // a / b is integer division by zero, which throws ArithmeticException before any float
        // conversion, so the method never returns normally.
        float c = a / b;
    }

    @Schema(description = "业务错误")
    @PostMapping("status600")
    public void status600() {
        // A BizException, as opposed to the runtime error in status500, lets the two kinds of
        // failure response be compared.
        throw new BizException("业务错误");
    }

    @Schema(description = "使用session测试")
    @GetMapping("session")
    public RespEntity<String> session(HttpServletRequest request) {
        // getSession() creates a session when the request has none, so an id is always available.
        HttpSession session = request.getSession();
        StringBuilder sb = new StringBuilder();
        String sessionId = session.getId();
        sb.append("sessionId:").append(sessionId).append("\n");
        String setValue = "session设置值测试";
        session.setAttribute("set", setValue);
        sb.append("设置值:").append(setValue).append("\n");

        // The value is read back within the same request, so the report shows a set-and-get round
        // trip on one session.
        String str = (String) session.getAttribute("set");
        sb.append("取值:").append(str).append("\n");
        return RespEntity.ok(sb.toString());
    }
}

/*
 * Checks how the global exception handler maps exceptions to the JSON body, with no application
 * context: a standalone MockMvc holds one small controller whose handler throws a chosen
 * exception. Each business exception and IllegalArgumentException gives 600 with its own message,
 * Shiro's two exceptions give 401 and 403 with fixed messages, and any other exception gives 500
 * with a fixed message.
 */
package com.syritia.core.handler;

import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class GlobalExceptionHandlerTest {

    @RestController
    static class ThrowingController {
        @GetMapping("/throw")
        public void raise(@RequestParam String kind) {
            // The kind parameter chooses the exception; any unlisted value falls to the default.
            switch (kind) {
                case "biz": throw new com.syritia.core.BizException("名称重复");
                case "dmpBiz": throw new com.lannovik.dmp.BizException("接口不存在");
                case "unauthenticated": throw new UnauthenticatedException("no subject");
                case "unauthorized": throw new UnauthorizedException("no role");
                case "assert": throw new IllegalArgumentException("数据源名称不能为空");
                default: throw new IllegalStateException("internal detail");
            }
        }
    }

    /**
     * standaloneSetup registers only this controller and the advice given, so the mapping is
     * tested alone.
     */
    private final MockMvc mockMvc = MockMvcBuilders.standaloneSetup(new ThrowingController())
            .setControllerAdvice(new GlobalExceptionHandler()).build();

    private void expect(String kind, int code, String message) throws Exception {
        mockMvc.perform(get("/throw").param("kind", kind))
                .andExpect(jsonPath("$.code").value(code))
                .andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void mapsEachKindToItsCode() throws Exception {
        expect("biz", 600, "名称重复");
        expect("dmpBiz", 600, "接口不存在");
        expect("unauthenticated", 401, "用户未登录或token非法");
        expect("unauthorized", 403, "当前访问未被授权");
        expect("assert", 600, "数据源名称不能为空");
        // The message "internal detail" does not reach the body; only the fixed text does.
        expect("other", 500, "系统内部错误");
    }
}

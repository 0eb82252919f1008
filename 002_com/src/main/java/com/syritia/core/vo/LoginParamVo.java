/*
 * Holds the credentials from the login form together with the captcha answer and the uuid sent
 * with that captcha.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 登录参数
 */
@Data
@Schema(description = "登录参数")
public class LoginParamVo {

    @Schema(description = "登录名")
    private String username;

    @Schema(description = "密码")
    private String password;

    @Schema(description = "验证码")
    private String captcha;

    @Schema(description = "验证码uuid")
    private String uuid;
}

/*
 * Reports whether a login succeeded, along with a token.
 */
package com.syritia.core.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 登录结果
 */
@Data
@Schema(description = "登录结果")
public class LoginRespDto {

    @Schema(description = "是否成功")
    private boolean success;

    @Schema(description = "token")
    private String token;
}

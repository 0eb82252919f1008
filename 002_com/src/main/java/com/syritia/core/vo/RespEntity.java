/*
 * Wraps a result in a code, a message and a data payload. ok takes its code and message from
 * RespCodeEnum.SUCCESS. failed uses the caller's message and the BIZ_ERROR code unless another
 * code is given. @Accessors(chain = true) makes the Lombok setters return this, which lets the
 * factories chain them.
 */
package com.syritia.core.vo;

import com.syritia.core.enums.RespCodeEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 统一响应对象: code, message, data
 */
@Data
@Accessors(chain = true)
@Schema(description = "响应对象")
public class RespEntity<T> implements Serializable {

    @Schema(description = "响应码")
    private int code;
    @Schema(description = "消息")
    private String message;
    @Schema(description = "数据")
    private T data;

    public static <T> RespEntity<T> ok() {
        return ok(null);
    }

    public static <T> RespEntity<T> ok(T data) {
        return new RespEntity<T>().setCode(RespCodeEnum.SUCCESS.getCode())
                .setMessage(RespCodeEnum.SUCCESS.getMessage()).setData(data);
    }

    public static <T> RespEntity<T> failed(String message) {
        return failed(RespCodeEnum.BIZ_ERROR, message);
    }

    /**
     * Leaves data null, and the message is the caller's text rather than the enum's own.
     */
    public static <T> RespEntity<T> failed(RespCodeEnum respCode, String message) {
        return new RespEntity<T>().setCode(respCode.getCode()).setMessage(message);
    }
}

/*
 * Response codes with their default messages, written to the code and message fields of every
 * response body.
 */
package com.syritia.core.enums;

/**
 * 响应码
 */
public enum RespCodeEnum {
    SUCCESS(200, "成功"),
    ILLEGAL_TOKEN(401, "用户未登录或token非法"),
    UNAUTHORIZED(403, "当前访问未被授权"),
    INTERNAL_SERVER_ERROR(500, "系统内部错误"),
    /**
     * 600 is kept out of the HTTP status range and marks errors the user can act on.
     */
    BIZ_ERROR(600, "业务错误");

    private final int code;
    private final String message;

    RespCodeEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

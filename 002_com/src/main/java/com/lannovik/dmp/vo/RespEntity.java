/*
 * Uniform response body with a code, message, optional data and a returnType label; static
 * factories build success or business-error replies through Lombok's chained setters.
 */
package com.lannovik.dmp.vo;

import com.lannovik.dmp.NotProguard;
import com.syritia.core.enums.RespCodeEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 统一响应对象, the same JSON as com.syritia.core.vo.RespEntity, plus the shape of data
 */
@Data
@Accessors(chain = true)
@Schema(description = "响应对象")
@NotProguard
public class RespEntity<T> implements Serializable {

    @Schema(description = "响应码")
    private int code;
    @Schema(description = "消息")
    private String message;
    @Schema(description = "数据")
    private T data;
    @Schema(description = "数据类型")
    private String returnType;

    /**
     * Gives code 200 with the success message and null data.
     */
    public static <T> RespEntity<T> success() {
        return success(null);
    }

    public static <T> RespEntity<T> success(T data) {
        return new RespEntity<T>().setCode(RespCodeEnum.SUCCESS.getCode())
                .setMessage(RespCodeEnum.SUCCESS.getMessage()).setData(data);
    }

    public static <T> RespEntity<T> success(T data, String returnType) {
        // Same as success(data), then labels the data with returnType, which otherwise stays null.
        return RespEntity.success(data).setReturnType(returnType);
    }

    /**
     * Code 600; data and returnType stay null, and the caller's message replaces the enum's.
     */
    public static <T> RespEntity<T> failed(String message) {
        return new RespEntity<T>().setCode(RespCodeEnum.BIZ_ERROR.getCode()).setMessage(message);
    }
}

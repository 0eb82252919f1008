/*
 * Turns exceptions thrown from controllers into a response body, so the HTTP call itself still
 * succeeds and the code field carries the kind of failure.
 */
package com.syritia.core.handler;

import com.syritia.core.enums.RespCodeEnum;
import com.syritia.core.vo.RespEntity;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理: exceptions of the controllers become a RespEntity with the code of their kind
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Spring picks the handler whose exception type is closest to the thrown one.
     */
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 业务异常, of both packages, and the input checks of hutool's Assert: the message goes to the user
     */
    @ExceptionHandler({com.syritia.core.BizException.class, com.lannovik.dmp.BizException.class, IllegalArgumentException.class})
    public RespEntity<Void> bizException(RuntimeException e) {
        log.debug("业务错误:{}", e.getMessage());
        // Logged only at debug, since these are expected input errors, not faults.
        return RespEntity.failed(RespCodeEnum.BIZ_ERROR, e.getMessage());
    }

    /**
     * 未登录
     */
    @ExceptionHandler(UnauthenticatedException.class)
    public RespEntity<Void> unauthenticatedException(UnauthenticatedException e) {
        // UnauthenticatedException extends AuthorizationException, so without this closer match a
        // missing login would be answered as 403.
        return RespEntity.failed(RespCodeEnum.ILLEGAL_TOKEN, RespCodeEnum.ILLEGAL_TOKEN.getMessage());
    }

    /**
     * 未授权
     */
    @ExceptionHandler(AuthorizationException.class)
    public RespEntity<Void> authorizationException(AuthorizationException e) {
        return RespEntity.failed(RespCodeEnum.UNAUTHORIZED, RespCodeEnum.UNAUTHORIZED.getMessage());
    }

    /**
     * 其它异常
     */
    @ExceptionHandler(Exception.class)
    public RespEntity<Void> exception(Exception e) {
        // The full stack trace goes to the log, while the client gets only the fixed 500 message
        // so no internal detail is returned.
        log.error("系统内部错误", e);
        return RespEntity.failed(RespCodeEnum.INTERNAL_SERVER_ERROR, RespCodeEnum.INTERNAL_SERVER_ERROR.getMessage());
    }
}

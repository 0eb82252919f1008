/*
 * Unchecked error whose message is meant for the user.
 */
package com.syritia.core;

/**
 * 业务异常
 */
public class BizException extends RuntimeException {

    public BizException(String errorMsg) {
        super(errorMsg);
    }
}

package com.lannovik.dmp;

/**
 * 异常类
 */
@NotProguard
public class BizException extends RuntimeException {
    private String code;
    private String errorMsg;

    public BizException() {
        super();
    }

    /**
     * The message is kept by RuntimeException and returned by getMessage.
     */
    public BizException(String errorMsg) {
        super(errorMsg);
    }

    public BizException(Throwable throwable) {
        super(throwable);
    }

    public BizException(String errorMsg, Throwable throwable) {
        super(errorMsg, throwable);
    }


}

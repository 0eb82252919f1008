package com.lannovik.dmp;

/**
 * 常量定义
 */

@NotProguard
public interface Constants {
    /**
     * jwt token 名称定义
     */
    String TOKEN_NAME = "token";

    /**
     * jwt token签名密钥
     */

    String JWT_SIGN_SECRET_KEY = "YOUR_JWT_SIGN_SECRET";

    /**
     * 参数签名名称
     */
    String PARAM_SING_NAME = "_SING_";

    /**
     * Reserved name of the internal data source. Configured sources with this name are skipped.
     */
    String INTERNAL_DS_NAME = "$SYSDS";

}

package com.lannovik.dmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书验证
 * No licence and no key can be had for this installation, so the check always refuses: it says so
 * and ends the process with a non-zero status before anything else starts.
 */
@NotProguard
public final class License {
    private static final Logger log = LoggerFactory.getLogger(License.class);

    private License() {
    }

    public static void verifyLic() {
        log.error("未找到有效的证书(no valid licence is present),程序退出");
        System.err.println("No valid licence is present; the server does not start.");
        System.exit(1);
    }
}

package com.lannovik.dmp;

import java.lang.reflect.Method;

import org.springframework.boot.SpringApplication;

/**
 * Starts the server for tries, behind the licence check: what Application.main does after
 * License.verifyLic(), the H2 servers of h2server.properties and then Spring.
 */
public class ApplicationLauncher {

    public static void main(String[] args) throws Exception {
        Method startH2Server = Application.class.getDeclaredMethod("startH2Server");
        startH2Server.setAccessible(true);
        startH2Server.invoke(null);
        SpringApplication.run(Application.class, args);
    }
}

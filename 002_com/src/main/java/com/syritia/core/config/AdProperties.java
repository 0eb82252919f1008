package com.syritia.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Fields are filled from keys under "ad." in the application configuration: the directory server
 * (AD or LDAP) that AdRealm binds to, used when shiro.realm is adRealm.
 */
@ConfigurationProperties(prefix = "ad")
@Component
public class AdProperties {

    /**
     * 目录服务地址, e.g. ldap://127.0.0.1:389
     */
    private String url;

    /**
     * 登录名到绑定名的模板, {0} is the login name: "uid={0},ou=people,dc=example,dc=org" for LDAP,
     * "{0}@example.org" for AD
     */
    private String userDnTemplate;

    public String getUrl() {
        return this.url;
    }

    public String getUserDnTemplate() {
        return this.userDnTemplate;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setUserDnTemplate(final String userDnTemplate) {
        this.userDnTemplate = userDnTemplate;
    }
}

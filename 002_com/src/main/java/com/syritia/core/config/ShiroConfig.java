/*
 * Builds the Shiro web security chain as Spring beans from the shiro.* settings in
 * ShiroProperties. String settings choose the realm and the cache manager. The security manager
 * gets that realm and a session manager whose timeout comes from the token expiry in minutes. The
 * filter factory wraps the security manager with the login URL, the unauthorized URL and the URL
 * filter chain map.
 */
package com.syritia.core.config;

import com.syritia.core.shiro.AdRealm;
import com.syritia.core.shiro.CustomRealm;
import com.syritia.core.shiro.CustomerWebSessionManager;
import com.syritia.core.shiro.RedisCacheManager;

import javax.annotation.Resource;

import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * shiro配置类
 */
@Configuration
public class ShiroConfig {

    private static final Logger log = LoggerFactory.getLogger(ShiroConfig.class);

    @Resource
    private ShiroProperties shiroProperties;

    @Resource
    private AdProperties adProperties;

    @Bean
    public ShiroFilterFactoryBean getShiroFilterFactoryBean(DefaultWebSecurityManager securityManager) {
        ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();
        // The filter chain map is a LinkedHashMap, so Shiro receives its entries in configured
        // order and applies the first pattern that matches a request.
        shiroFilterFactoryBean.setSecurityManager(securityManager);

        // 登录的url
        shiroFilterFactoryBean.setLoginUrl(shiroProperties.getLoginUrl());

        // 无权限
        shiroFilterFactoryBean.setUnauthorizedUrl(shiroProperties.getUnauthorizedUrl());

        // 权限控制map
        shiroFilterFactoryBean.setFilterChainDefinitionMap(shiroProperties.getFilterChainDefinitionMap());

        return shiroFilterFactoryBean;
    }

    /**
     * 安全管理器
     */
    @Bean
    public DefaultWebSecurityManager getDefaultWebSecurityManager(Realm realm) {
        DefaultWebSecurityManager securityManager = new DefaultWebSecurityManager();
        // The calls below to enterpriseCacheSessionDAO() and shiroCacheManager() pass through
        // Spring's @Configuration proxy, so they return the container's single bean of each rather
        // than new objects.
        securityManager.setRealm(realm);

        // session 管理器
        CustomerWebSessionManager sessionManager = new CustomerWebSessionManager();
        // 单位为毫秒
        sessionManager.setGlobalSessionTimeout(shiroProperties.getTokenExpireTime() * 60 * 1000);

        // 设置sessionDao
        sessionManager.setSessionDAO(enterpriseCacheSessionDAO());

        // The timeout set above turns minutes into milliseconds: the default of 30 gives 30 * 60 *
        // 1000 = 1,800,000 ms.
        securityManager.setSessionManager(sessionManager);

        // 缓存管理器
        securityManager.setCacheManager(shiroCacheManager());

        return securityManager;
    }

    /**
     * 注入 Realm
     */
    @Bean
    public Realm customShiroRealm() {
        String realm = shiroProperties.getRealm();
        // Realm names are matched case-sensitively. shiro.realm has no default in ShiroProperties
        // and equals is called on it directly, so it must be configured.
        if (realm.equals("default")) {
            // 配置 Realm，需自定义；全局只能有一个Realm
            return new CustomRealm();
        } else if (realm.equals("adRealm")) {
            return new AdRealm();
        }
        // Any other name logs a warning and falls back to CustomRealm, so a misspelled value still
        // lets the application start.
        log.warn("未知的shiro Realm:{}.使用默认的realm.", realm);
        return new CustomRealm();
    }

    /**
     * cache manager
     */
    @Bean(name = "shiroCacheManager")
    public CacheManager shiroCacheManager() {
        String cacheType = shiroProperties.getCacheType();
        // Only "redis", in any case, selects Redis. "ehcache", the default, and other values give
        // the local EhCacheManager.
        if (cacheType.equalsIgnoreCase("redis")) {
            return new RedisCacheManager();
        } else {
            // 否则使用本地的ehcache
            return new EhCacheManager();
        }
    }

    /**
     * session Dao
     */
    @Bean
    public EnterpriseCacheSessionDAO enterpriseCacheSessionDAO() {
        return new EnterpriseCacheSessionDAO();
    }

}

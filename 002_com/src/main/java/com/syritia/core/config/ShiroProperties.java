/*
 * Holds the shiro.* settings that Spring Boot binds through the setters, starting from defaults
 * set in the constructor. ShiroConfig reads them to pick the realm and cache, set the session
 * timeout and build the URL filter chain. Value equality, hash code and text form cover all eight
 * fields, and each field is compared or hashed null-safely in one fixed order.
 */
package com.syritia.core.config;

import java.util.LinkedHashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binding uses the "shiro" prefix, so for example shiro.token-expire-time=60 reaches
 * setTokenExpireTime(60) through Spring Boot's relaxed names; properties absent from the
 * configuration keep their constructor values.
 */
@ConfigurationProperties(prefix = "shiro")
@Component
public class ShiroProperties {

    /**
     * security security的定义，可以为空；具体可以见: http://shiro.apache.org/web.html#urls-
     */
    private LinkedHashMap<String, String> filterChainDefinitionMap;
    /**
     * 开启验证码
     */
    private Boolean enableCaptcha;
    /**
     * token 过期时间 单位 分钟
     */
    private Integer tokenExpireTime;
    /**
     * 缓存类型 ehcache，redis
     */
    private String cacheType;

    /**
     * Handed to the Shiro filter as its login URL; the default "login" has no leading slash.
     */
    private String loginUrl;

    private String successUrl;

    /**
     * Has no default, so it stays null unless shiro.unauthorized-url is set.
     */
    private String unauthorizedUrl;

    /**
     * 使用的realm default,adRealm
     */
    private String realm;

    /**
     * Defaults are captcha on, a 30-minute token lifetime, ehcache, login page "login" and success
     * URL "/"; filterChainDefinitionMap, unauthorizedUrl and realm start null.
     */
    public ShiroProperties() {
        this.enableCaptcha = true;
        this.tokenExpireTime = 30;
        this.cacheType = "ehcache";
        this.loginUrl = "login";
        this.successUrl = "/";
    }

    public LinkedHashMap<String, String> getFilterChainDefinitionMap() {
        return this.filterChainDefinitionMap;
    }

    public Boolean getEnableCaptcha() {
        return this.enableCaptcha;
    }

    /**
     * Returned in minutes; ShiroConfig unboxes it and multiplies by 60 * 1000 for the session
     * timeout, so it must not be bound to null.
     */
    public Integer getTokenExpireTime() {
        return this.tokenExpireTime;
    }

    public String getCacheType() {
        return this.cacheType;
    }

    public String getLoginUrl() {
        return this.loginUrl;
    }

    public String getSuccessUrl() {
        return this.successUrl;
    }

    public String getUnauthorizedUrl() {
        return this.unauthorizedUrl;
    }

    public String getRealm() {
        return this.realm;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through
     * getFilterChainDefinitionMap.
     */
    public void setFilterChainDefinitionMap(final LinkedHashMap<String, String> filterChainDefinitionMap) {
        this.filterChainDefinitionMap = filterChainDefinitionMap;
    }

    public void setEnableCaptcha(final Boolean enableCaptcha) {
        this.enableCaptcha = enableCaptcha;
    }

    public void setTokenExpireTime(final Integer tokenExpireTime) {
        this.tokenExpireTime = tokenExpireTime;
    }

    public void setCacheType(final String cacheType) {
        this.cacheType = cacheType;
    }

    public void setLoginUrl(final String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setSuccessUrl(final String successUrl) {
        this.successUrl = successUrl;
    }

    public void setUnauthorizedUrl(final String unauthorizedUrl) {
        this.unauthorizedUrl = unauthorizedUrl;
    }

    public void setRealm(final String realm) {
        this.realm = realm;
    }

    /**
     * After the identity shortcut and type check, each labelled block breaks out when both values
     * are null or equal and otherwise falls through to return false, so the first differing field
     * decides the result.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ShiroProperties)) {
            return false;
        }
        final ShiroProperties other = (ShiroProperties)o;
        // canEqual is asked of the other object, so a subclass that overrides it can refuse
        // equality with this base type and keep the relation symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$enableCaptcha = this.getEnableCaptcha();
        final Object other$enableCaptcha = other.getEnableCaptcha();
        checkEnableCaptcha: {
            if (this$enableCaptcha == null) {
                if (other$enableCaptcha == null) {
                    break checkEnableCaptcha;
                }
            }
            else if (this$enableCaptcha.equals(other$enableCaptcha)) {
                break checkEnableCaptcha;
            }
            return false;
        }
        final Object this$tokenExpireTime = this.getTokenExpireTime();
        final Object other$tokenExpireTime = other.getTokenExpireTime();
        checkTokenExpireTime: {
            if (this$tokenExpireTime == null) {
                if (other$tokenExpireTime == null) {
                    break checkTokenExpireTime;
                }
            }
            else if (this$tokenExpireTime.equals(other$tokenExpireTime)) {
                break checkTokenExpireTime;
            }
            return false;
        }
        // LinkedHashMap.equals is general Map equality, so two maps with the same entries in
        // different order compare equal here, even though order matters to Shiro.
        final Object this$filterChainDefinitionMap = this.getFilterChainDefinitionMap();
        final Object other$filterChainDefinitionMap = other.getFilterChainDefinitionMap();
        checkFilterChainDefinitionMap: {
            if (this$filterChainDefinitionMap == null) {
                if (other$filterChainDefinitionMap == null) {
                    break checkFilterChainDefinitionMap;
                }
            }
            else if (this$filterChainDefinitionMap.equals(other$filterChainDefinitionMap)) {
                break checkFilterChainDefinitionMap;
            }
            return false;
        }
        final Object this$cacheType = this.getCacheType();
        final Object other$cacheType = other.getCacheType();
        checkCacheType: {
            if (this$cacheType == null) {
                if (other$cacheType == null) {
                    break checkCacheType;
                }
            }
            else if (this$cacheType.equals(other$cacheType)) {
                break checkCacheType;
            }
            return false;
        }
        final Object this$loginUrl = this.getLoginUrl();
        final Object other$loginUrl = other.getLoginUrl();
        checkLoginUrl: {
            if (this$loginUrl == null) {
                if (other$loginUrl == null) {
                    break checkLoginUrl;
                }
            }
            else if (this$loginUrl.equals(other$loginUrl)) {
                break checkLoginUrl;
            }
            return false;
        }
        final Object this$successUrl = this.getSuccessUrl();
        final Object other$successUrl = other.getSuccessUrl();
        checkSuccessUrl: {
            if (this$successUrl == null) {
                if (other$successUrl == null) {
                    break checkSuccessUrl;
                }
            }
            else if (this$successUrl.equals(other$successUrl)) {
                break checkSuccessUrl;
            }
            return false;
        }
        final Object this$unauthorizedUrl = this.getUnauthorizedUrl();
        final Object other$unauthorizedUrl = other.getUnauthorizedUrl();
        checkUnauthorizedUrl: {
            if (this$unauthorizedUrl == null) {
                if (other$unauthorizedUrl == null) {
                    break checkUnauthorizedUrl;
                }
            }
            else if (this$unauthorizedUrl.equals(other$unauthorizedUrl)) {
                break checkUnauthorizedUrl;
            }
            return false;
        }
        // The last field returns the result directly instead of breaking out of a labelled block.
        final Object this$realm = this.getRealm();
        final Object other$realm = other.getRealm();
        if (this$realm == null) {
            if (other$realm == null) {
                return true;
            }
        }
        else if (this$realm.equals(other$realm)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ShiroProperties;
    }

    @Override
    public int hashCode() {
        // Mixes fields in the same order as equals, so equal objects hash alike, and a null field
        // adds 43. With enableCaptcha and tokenExpireTime both null, the first two steps give 1 *
        // 59 + 43 = 102, then 102 * 59 + 43 = 6061; later steps may wrap in int arithmetic, which
        // hashing tolerates.
        final int PRIME = 59;
        int result = 1;
        final Object $enableCaptcha = this.getEnableCaptcha();
        result = result * PRIME + (($enableCaptcha == null) ? 43 : $enableCaptcha.hashCode());
        final Object $tokenExpireTime = this.getTokenExpireTime();
        result = result * PRIME + (($tokenExpireTime == null) ? 43 : $tokenExpireTime.hashCode());
        final Object $filterChainDefinitionMap = this.getFilterChainDefinitionMap();
        result = result * PRIME + (($filterChainDefinitionMap == null) ? 43 : $filterChainDefinitionMap.hashCode());
        final Object $cacheType = this.getCacheType();
        result = result * PRIME + (($cacheType == null) ? 43 : $cacheType.hashCode());
        final Object $loginUrl = this.getLoginUrl();
        result = result * PRIME + (($loginUrl == null) ? 43 : $loginUrl.hashCode());
        final Object $successUrl = this.getSuccessUrl();
        result = result * PRIME + (($successUrl == null) ? 43 : $successUrl.hashCode());
        final Object $unauthorizedUrl = this.getUnauthorizedUrl();
        result = result * PRIME + (($unauthorizedUrl == null) ? 43 : $unauthorizedUrl.hashCode());
        final Object $realm = this.getRealm();
        result = result * PRIME + (($realm == null) ? 43 : $realm.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists all eight fields by getter in declaration order; the map prints through its own
        // toString in insertion order.
        return "ShiroProperties(filterChainDefinitionMap=" + this.getFilterChainDefinitionMap() + ", enableCaptcha=" + this
            .getEnableCaptcha() + ", tokenExpireTime=" + this.getTokenExpireTime() + ", cacheType=" + this
                .getCacheType() + ", loginUrl=" + this.getLoginUrl() + ", successUrl=" + this.getSuccessUrl() + ", unauthorizedUrl=" + this
                    .getUnauthorizedUrl() + ", realm=" + this.getRealm() + ")";
    }

}

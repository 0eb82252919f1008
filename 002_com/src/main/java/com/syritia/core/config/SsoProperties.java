/*
 * Carries the sso.* settings that Spring Boot binds through its setters and stores each one as
 * given, with no defaults or checks. It also provides value equality, hash code and a text form
 * over all five fields in one fixed order.
 */
package com.syritia.core.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound under the "sso" prefix; a YAML list or indexed keys such as sso.param-names[0] fill
 * paramNames.
 */
@ConfigurationProperties(prefix = "sso")
@Component
public class SsoProperties {

    /**
     * Every field starts null because the constructor sets nothing, so readers must handle unset
     * values.
     */
    private List<String> paramNames;
    private String loginUrl;
    private String validateTokenClass;
    private String method;
    private String validateTokenUrl;

    public SsoProperties() {

    }

    public List<String> getParamNames() {
        return this.paramNames;
    }

    public String getLoginUrl() {
        return this.loginUrl;
    }

    public String getValidateTokenClass() {
        return this.validateTokenClass;
    }

    public String getMethod() {
        return this.method;
    }

    public String getValidateTokenUrl() {
        return this.validateTokenUrl;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setParamNames(final List<String> paramNames) {
        this.paramNames = paramNames;
    }

    public void setLoginUrl(final String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setValidateTokenClass(final String validateTokenClass) {
        this.validateTokenClass = validateTokenClass;
    }

    public void setMethod(final String method) {
        this.method = method;
    }

    public void setValidateTokenUrl(final String validateTokenUrl) {
        this.validateTokenUrl = validateTokenUrl;
    }

    /**
     * Compares fields in declaration order. Each labelled block breaks out when both values are
     * null or equal and otherwise returns false, so the first mismatch ends the check.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SsoProperties)) {
            return false;
        }
        final SsoProperties other = (SsoProperties)o;
        // Asking the other object's canEqual lets a subclass refuse to equal a plain
        // SsoProperties, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) {
            return false;
        }
        // List equality is order-sensitive: [a, b] against [b, a] makes two instances unequal.
        final Object this$paramNames = this.getParamNames();
        final Object other$paramNames = other.getParamNames();
        checkParamNames: {
            if (this$paramNames == null) {
                if (other$paramNames == null) {
                    break checkParamNames;
                }
            }
            else if (this$paramNames.equals(other$paramNames)) {
                break checkParamNames;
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
        final Object this$validateTokenClass = this.getValidateTokenClass();
        final Object other$validateTokenClass = other.getValidateTokenClass();
        checkValidateTokenClass: {
            if (this$validateTokenClass == null) {
                if (other$validateTokenClass == null) {
                    break checkValidateTokenClass;
                }
            }
            else if (this$validateTokenClass.equals(other$validateTokenClass)) {
                break checkValidateTokenClass;
            }
            return false;
        }
        final Object this$method = this.getMethod();
        final Object other$method = other.getMethod();
        checkMethod: {
            if (this$method == null) {
                if (other$method == null) {
                    break checkMethod;
                }
            }
            else if (this$method.equals(other$method)) {
                break checkMethod;
            }
            return false;
        }
        // The final field returns directly rather than through a labelled block.
        final Object this$validateTokenUrl = this.getValidateTokenUrl();
        final Object other$validateTokenUrl = other.getValidateTokenUrl();
        if (this$validateTokenUrl == null) {
            if (other$validateTokenUrl == null) {
                return true;
            }
        }
        else if (this$validateTokenUrl.equals(other$validateTokenUrl)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SsoProperties;
    }

    @Override
    public int hashCode() {
        // Uses the same field order as equals, with multiplier 59 and 43 for a null field. With
        // all five fields null, the result runs 102, 6061, 357642, 21100921 and ends at
        // 1244954382.
        final int PRIME = 59;
        int result = 1;
        final Object $paramNames = this.getParamNames();
        result = result * PRIME + (($paramNames == null) ? 43 : $paramNames.hashCode());
        final Object $loginUrl = this.getLoginUrl();
        result = result * PRIME + (($loginUrl == null) ? 43 : $loginUrl.hashCode());
        final Object $validateTokenClass = this.getValidateTokenClass();
        result = result * PRIME + (($validateTokenClass == null) ? 43 : $validateTokenClass.hashCode());
        final Object $method = this.getMethod();
        result = result * PRIME + (($method == null) ? 43 : $method.hashCode());
        final Object $validateTokenUrl = this.getValidateTokenUrl();
        result = result * PRIME + (($validateTokenUrl == null) ? 43 : $validateTokenUrl.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field through its getter; the list appears in its own bracketed form.
        return "SsoProperties(paramNames=" + this.getParamNames() + ", loginUrl=" + this.getLoginUrl() + ", validateTokenClass=" + this
            .getValidateTokenClass() + ", method=" + this.getMethod() + ", validateTokenUrl=" + this.getValidateTokenUrl() + ")";
    }

}

/*
 * Carries the sys.* settings that Spring Boot binds through its setters, with no defaults or
 * validation. It also provides value equality, hash code and a text form over all five fields.
 */
package com.syritia.core.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound under the "sys" prefix; an entry such as sys.ip-white-list[0] adds to the list, and keys
 * not present leave their fields null.
 */
@ConfigurationProperties(prefix = "sys")
@Component
public class SysProperties {

    private String defaultPassword;
    private String dbType;
    private String fileStoragePath;
    /**
     * A Boolean wrapper, so it reads null rather than false when sys.auth-enable is absent, and
     * unboxing it then would throw.
     */
    private Boolean authEnable;
    /**
     * Keeps the bound entries in their configured order.
     */
    private List<String> ipWhiteList;

    public SysProperties() {

    }

    public String getDefaultPassword() {
        return this.defaultPassword;
    }

    public String getDbType() {
        return this.dbType;
    }

    public String getFileStoragePath() {
        return this.fileStoragePath;
    }

    public Boolean getAuthEnable() {
        return this.authEnable;
    }

    public List<String> getIpWhiteList() {
        return this.ipWhiteList;
    }

    public void setDefaultPassword(final String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public void setDbType(final String dbType) {
        this.dbType = dbType;
    }

    public void setFileStoragePath(final String fileStoragePath) {
        this.fileStoragePath = fileStoragePath;
    }

    public void setAuthEnable(final Boolean authEnable) {
        this.authEnable = authEnable;
    }

    /**
     * Stores the given list itself, so later changes to it are visible through getIpWhiteList.
     */
    public void setIpWhiteList(final List<String> ipWhiteList) {
        this.ipWhiteList = ipWhiteList;
    }

    /**
     * authEnable is compared first, ahead of fields declared before it. This order matches
     * hashCode but does not change whether two objects are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SysProperties)) {
            return false;
        }
        final SysProperties other = (SysProperties)o;
        // canEqual is called on the other side so that a subclass can opt out and equality stays
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$authEnable = this.getAuthEnable();
        final Object other$authEnable = other.getAuthEnable();
        // Each labelled block passes when both values are null or equal and returns false
        // otherwise, so the first mismatch decides the result.
        checkAuthEnable: {
            if (this$authEnable == null) {
                if (other$authEnable == null) {
                    break checkAuthEnable;
                }
            }
            else if (this$authEnable.equals(other$authEnable)) {
                break checkAuthEnable;
            }
            return false;
        }
        final Object this$defaultPassword = this.getDefaultPassword();
        final Object other$defaultPassword = other.getDefaultPassword();
        checkDefaultPassword: {
            if (this$defaultPassword == null) {
                if (other$defaultPassword == null) {
                    break checkDefaultPassword;
                }
            }
            else if (this$defaultPassword.equals(other$defaultPassword)) {
                break checkDefaultPassword;
            }
            return false;
        }
        final Object this$dbType = this.getDbType();
        final Object other$dbType = other.getDbType();
        checkDbType: {
            if (this$dbType == null) {
                if (other$dbType == null) {
                    break checkDbType;
                }
            }
            else if (this$dbType.equals(other$dbType)) {
                break checkDbType;
            }
            return false;
        }
        final Object this$fileStoragePath = this.getFileStoragePath();
        final Object other$fileStoragePath = other.getFileStoragePath();
        checkFileStoragePath: {
            if (this$fileStoragePath == null) {
                if (other$fileStoragePath == null) {
                    break checkFileStoragePath;
                }
            }
            else if (this$fileStoragePath.equals(other$fileStoragePath)) {
                break checkFileStoragePath;
            }
            return false;
        }
        final Object this$ipWhiteList = this.getIpWhiteList();
        final Object other$ipWhiteList = other.getIpWhiteList();
        // List equality needs the same entries in the same order, so a reordered whitelist makes
        // two instances unequal.
        if (this$ipWhiteList == null) {
            if (other$ipWhiteList == null) {
                return true;
            }
        }
        else if (this$ipWhiteList.equals(other$ipWhiteList)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SysProperties;
    }

    @Override
    public int hashCode() {
        // Follows the equals order with multiplier 59 and adds 43 for each null. For example,
        // authEnable TRUE (hash 1231) with the rest null starts at 1 * 59 + 1231 = 1290, then 1290
        // * 59 + 43 = 76153, and continues the same way for the remaining three fields.
        final int PRIME = 59;
        int result = 1;
        final Object $authEnable = this.getAuthEnable();
        result = result * PRIME + (($authEnable == null) ? 43 : $authEnable.hashCode());
        final Object $defaultPassword = this.getDefaultPassword();
        result = result * PRIME + (($defaultPassword == null) ? 43 : $defaultPassword.hashCode());
        final Object $dbType = this.getDbType();
        result = result * PRIME + (($dbType == null) ? 43 : $dbType.hashCode());
        final Object $fileStoragePath = this.getFileStoragePath();
        result = result * PRIME + (($fileStoragePath == null) ? 43 : $fileStoragePath.hashCode());
        final Object $ipWhiteList = this.getIpWhiteList();
        result = result * PRIME + (($ipWhiteList == null) ? 43 : $ipWhiteList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Builds the text in declaration order, not in the order equals and hashCode use.
        return "SysProperties(defaultPassword=" + this.getDefaultPassword() + ", dbType=" + this.getDbType() + ", fileStoragePath=" + this
            .getFileStoragePath() + ", authEnable=" + this.getAuthEnable() + ", ipWhiteList=" + this.getIpWhiteList() + ")";
    }

}

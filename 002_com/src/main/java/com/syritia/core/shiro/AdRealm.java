package com.syritia.core.shiro;

import com.syritia.core.config.AdProperties;

import javax.annotation.Resource;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.apache.shiro.realm.ldap.LdapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 目录服务(AD/LDAP)的Realm: the password is checked by a bind to the directory server of the
 * settings (ad.*), then the LoginUser comes from the user's local sys_user row as in CustomRealm.
 */
public class AdRealm extends CustomRealm {

    private static final Logger log = LoggerFactory.getLogger(AdRealm.class);

    @Resource
    private AdProperties adProperties;

    public AdRealm() {
        // the bind in doGetAuthenticationInfo has already checked the password
        setCredentialsMatcher(new AllowAllCredentialsMatcher());
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        UsernamePasswordToken upToken = (UsernamePasswordToken) token;
        String username = upToken.getUsername();
        char[] password = upToken.getPassword();
        String userDn = adProperties.getUserDnTemplate().replace("{0}", Rdn.escapeValue(username));

        JndiLdapContextFactory contextFactory = new JndiLdapContextFactory();
        contextFactory.setUrl(adProperties.getUrl());
        LdapContext ldapContext = null;
        try {
            // an empty password is refused here, not taken for an anonymous bind
            ldapContext = contextFactory.getLdapContext((Object) userDn, password == null ? null : new String(password));
        } catch (NamingException e) {
            log.debug("目录服务认证失败:{}", userDn, e);
            throw new IncorrectCredentialsException("目录服务认证失败", e);
        } finally {
            LdapUtils.closeContext(ldapContext);
        }

        return new SimpleAuthenticationInfo(toLoginUser(getLocalUser(username)), password, getName());
    }
}

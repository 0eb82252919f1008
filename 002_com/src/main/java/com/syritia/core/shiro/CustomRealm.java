package com.syritia.core.shiro;

import cn.hutool.crypto.SecureUtil;

import com.syritia.core.entity.User;
import com.syritia.core.service.RoleService;
import com.syritia.core.service.UserService;
import com.syritia.core.vo.LoginUser;

import java.util.HashSet;

import javax.annotation.Resource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.context.annotation.Lazy;

/**
 * 本地用户的Realm: the user of sys_user by login name, the password by the rule of
 * SecurityController (lowercase hex md5(password + "rAIs2")), a disabled user (enabled 0) refused.
 * The principal is a LoginUser; the roles are the user's role ids.
 */
public class CustomRealm extends AuthorizingRealm {

    /**
     * 密码加密的盐
     */
    public static final String SALT = "rAIs2";

    // The realm is made before the other beans (through the Shiro filter), so the services are
    // looked up on first use: made that early they would lose their transactions
    @Lazy
    @Resource
    protected UserService userService;

    @Lazy
    @Resource
    protected RoleService roleService;

    public CustomRealm() {
        setCredentialsMatcher((token, info) -> {
            char[] password = ((UsernamePasswordToken) token).getPassword();
            return password != null && SecureUtil.md5(new String(password) + SALT).equals(info.getCredentials());
        });
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        LoginUser loginUser = principals.oneByType(LoginUser.class);
        return new SimpleAuthorizationInfo(new HashSet<>(roleService.getRoleIdsByUserId(loginUser.getId())));
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        User user = getLocalUser(((UsernamePasswordToken) token).getUsername());
        return new SimpleAuthenticationInfo(toLoginUser(user), user.getPwd(), getName());
    }

    /**
     * 本地用户: refused when absent or disabled
     */
    protected User getLocalUser(String username) {
        User user = userService.getUserByUsername(username);
        if (user == null) {
            throw new UnknownAccountException("用户名不存在");
        }
        if (Integer.valueOf(0).equals(user.getEnabled())) {
            throw new DisabledAccountException("用户已停用");
        }
        return user;
    }

    protected LoginUser toLoginUser(User user) {
        LoginUser loginUser = new LoginUser();
        loginUser.setId(user.getId());
        loginUser.setUsername(user.getUsername());
        loginUser.setFullname(user.getFullname());
        loginUser.setOrganId(user.getOrganId());
        return loginUser;
    }
}

/*
 * Serves the login, logout, password change, menu and token-check endpoints on top of Shiro. Login
 * can first consume a one-time captcha. It then authenticates through the current Subject, returns
 * the Shiro session id as the token in a JSESSIONID header and saves a login log row. verifyToken
 * later resolves such a token by reading the session straight out of the active-session cache used
 * by EnterpriseCacheSessionDAO, then adds roles and part-time organs to the stored LoginUser. The
 * other endpoints take the caller from the Subject principal, so they depend on a prior successful
 * login.
 */
package com.syritia.core.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.extra.servlet.ServletUtil;

import com.syritia.core.BizException;
import com.syritia.core.config.ShiroProperties;
import com.syritia.core.entity.Captcha;
import com.syritia.core.entity.LoginLog;
import com.syritia.core.entity.User;
import com.syritia.core.enums.RespCodeEnum;
import com.syritia.core.service.CaptchaService;
import com.syritia.core.service.LogService;
import com.syritia.core.service.ModuleService;
import com.syritia.core.service.RoleService;
import com.syritia.core.service.UserService;
import com.syritia.core.shiro.CustomRealm;
import com.syritia.core.util.SyritiaUtil;
import com.syritia.core.vo.LoginParamVo;
import com.syritia.core.vo.LoginRespDto;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.MenuTreeDto;
import com.syritia.core.vo.PartTimeDto;
import com.syritia.core.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "安全管理")
@RestController
public class SecurityController {
	private static final Logger log = LoggerFactory.getLogger(SecurityController.class);
	
	@Resource
	private ShiroProperties shiroProperties;
	@Resource
	private UserService userService;
	@Resource
	private RoleService roleService;
	@Resource
	private ModuleService moduleService;
	@Resource
	private LogService logService;
	@Resource
	private CaptchaService captchaService;
	/**
	 * verifyToken looks sessions up in this manager under the cache name reported by
	 * enterpriseCacheSessionDAO, so a token is found only if the DAO keeps its active sessions in
	 * this same manager.
	 */
	@Resource
	private CacheManager shiroCacheManager;
	@Resource
	private EnterpriseCacheSessionDAO enterpriseCacheSessionDAO;
	
	@Operation(summary = "提示登录")
	@GetMapping("login")
	public RespEntity<Void> login() {
		return RespEntity.failed(RespCodeEnum.ILLEGAL_TOKEN, "用户未登录");
	}
	
	@Operation(summary = "登录")
	@PostMapping(value = "login")
	public RespEntity<LoginRespDto> login(HttpServletRequest request, HttpServletResponse response, @RequestBody LoginParamVo param) {
		LoginRespDto loginRespDto = new LoginRespDto();
		String username = param.getUsername();
		String password = param.getPassword();
		String captchaCode = param.getCaptcha();
		String uuid = param.getUuid();
		
		if(shiroProperties.getEnableCaptcha()){	// 如果启用验证码
			Captcha captcha = captchaService.getById(uuid);
			if(captcha == null){		// 验证码不存在，或者验证码已使用
				return RespEntity.failed(RespCodeEnum.INTERNAL_SERVER_ERROR, "验证码不正确");
			}
			captchaService.removeById(uuid);	// 验证码只用一次，登录失败也作废
			// The comparison ignores case, so a stored code "aB3x" matches the input "AB3X"; the
			// captcha row is already gone, so a wrong guess cannot be retried with the same uuid.
			if(!captcha.getCodeValue().equalsIgnoreCase(captchaCode)){
				return RespEntity.failed(RespCodeEnum.INTERNAL_SERVER_ERROR, "验证码不正确");
			}
		}
		
		UsernamePasswordToken usernamePasswordToken = new UsernamePasswordToken(username, password);
		Subject subject = SecurityUtils.getSubject();
		String token = null;
		try {
			// Shiro passes the token to the configured realm. Any failure comes back as one of the
			// exceptions caught below, and the code after this call runs only on success.
			subject.login(usernamePasswordToken);
			Session session = subject.getSession();
			// The session id becomes the token and is sent back in a JSESSIONID header; if no
			// session exists, the reply carries a null token.
			if(session != null) {
				token = (String) session.getId();
				response.setHeader("JSESSIONID", token);
			}
			// The principal is the LoginUser the realm stored at login; its id, username and organ
			// id fill the login log row.
			LoginUser loginUser = (LoginUser) subject.getPrincipal();
			log.debug("user {} login success!", username);
			LoginLog loginLog = new LoginLog();
			String ip = SyritiaUtil.getIpAddress(request);
			loginLog.setIp(ip);
			loginLog.setLoginTime(new Date());
			loginLog.setUserId(loginUser.getId());
			loginLog.setUsername(loginUser.getUsername());
			loginLog.setOrganId(loginUser.getOrganId());
			logService.saveLoginLog(loginLog);
		} catch (UnknownAccountException e) {	// 账号不存在
			log.debug("用户名({})不存在！", username);
			return RespEntity.failed(RespCodeEnum.INTERNAL_SERVER_ERROR, "用户名不存在");
		} catch (AuthenticationException e) {	// 账号或密码错误
			log.debug("账号或密码错误:{}", username);
			return RespEntity.failed(RespCodeEnum.INTERNAL_SERVER_ERROR, "账号或密码错误");
		} 
		// Reached only after a successful login, since both failure branches return early.
		loginRespDto.setSuccess(true);
		loginRespDto.setToken(token);

		return RespEntity.ok(loginRespDto);

	}
	
	@Operation(summary = "修改密码")
	@PostMapping(value = "updatePwd")
	public RespEntity<Void> updatePwd(String oldPwd, String newPwd, HttpServletRequest request) {
		// The stored record is found through the principal's username so that the current hash can
		// be compared; a missing record becomes a BizException.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String username = loginUser.getUsername();
		User user = userService.getUserByUsername(username);
		if(user == null) {
			throw new BizException("用户不存在");
		}
		
		// Stored passwords are the MD5 of the plain text followed by CustomRealm.SALT, so the old
		// password is hashed the same way before the comparison.
		oldPwd = SecureUtil.md5(oldPwd + CustomRealm.SALT);
		if(oldPwd == null || !oldPwd.equals(user.getPwd())) {
			throw new BizException("旧密码错误");
		}
		
		// The new password is hashed in the same form, so the realm can check it at the next
		// login.
		newPwd = SecureUtil.md5(newPwd + CustomRealm.SALT);
		userService.updatePwd(user.getId(), newPwd);
		
		return RespEntity.ok();
	}
	
	@Operation(summary = "系统退出")
	@GetMapping("logout")
	public RespEntity<String> logout(HttpServletResponse response){
		// Expires the JSESSIONID cookie (max age 0, path /) and blanks the header, exposing it
		// through CORS so browser clients can read the cleared value before Shiro ends the
		// session.
		ServletUtil.addCookie(response, "JSESSIONID", "", 0, "/", null);
		ServletUtil.setHeader(response, "JSESSIONID", "");
		ServletUtil.setHeader(response, "Access-Control-Expose-Headers", "JSESSIONID");
		SecurityUtils.getSubject().logout();
		return RespEntity.ok();
	}
	
	@Operation(summary = "权限菜单")
	@GetMapping("menuTree")
	public RespEntity<List<MenuTreeDto>> menuTree(){
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String userId = loginUser.getId();
		// The menu comes only from the caller's role ids; a user with no roles gets whatever
		// getMenuTreeByRole returns for an empty list.
		List<String> roleIdList = roleService.getRoleIdsByUserId(userId);
		List<MenuTreeDto> menuTreeDtoList = moduleService.getMenuTreeByRole(roleIdList);
		return RespEntity.ok(menuTreeDtoList);
	}
	
	@Operation(summary = "未授权的访问")
	@RequestMapping(value = "unauthorized", method = {RequestMethod.POST, RequestMethod.GET})
	public RespEntity<Void> unauthorized(){
		// Always throws, so the response body comes from whatever handling the application
		// registers for UnauthorizedException.
		throw new UnauthorizedException("当前访问未被授权");
	}
	
	@Operation(summary = "验证token合法性", method = "GET")
	@RequestMapping("verifyToken")
	public RespEntity<LoginUser> verifyToken(HttpServletRequest request,
			@RequestHeader(name = "token", required = false) String headerToken,
			@RequestParam(name = "token", required = false) String queryToken) {
		
		// The query parameter wins over the header: when both are present the query token is used,
		// and blank values count as absent.
		String token = null;
		if(StrUtil.isNotBlank(queryToken)) {
			token = queryToken;
		}else if(StrUtil.isNotBlank(headerToken)) {
			token = headerToken;
		}
		
		if(token == null) {
			return RespEntity.failed(RespCodeEnum.ILLEGAL_TOKEN, "非法token");
		}

		// The session is read straight from the active-session cache rather than through the
		// caller's own Subject, so checking another client's token does not touch the current
		// request's session.
		String cacheName = enterpriseCacheSessionDAO.getActiveSessionsCacheName();
		Cache<String, SimpleSession> cache = shiroCacheManager.getCache(cacheName);
		SimpleSession session = cache.get(token);
		if(session == null) {
			return RespEntity.failed(RespCodeEnum.ILLEGAL_TOKEN, "非法token");
		}
		try {
			session.validate();	// 如果已过期或已停止，则抛异常org.apache.shiro.session.InvalidSessionException
			// Shiro stores principals under PRINCIPALS_SESSION_KEY once a login succeeds; a
			// session without them is anonymous and is rejected.
			PrincipalCollection principals =  (PrincipalCollection)session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
			if(principals == null) {
				return RespEntity.failed(RespCodeEnum.ILLEGAL_TOKEN, "非法token");
			}
			// Role ids and part-time organs are looked up fresh on each call and set on the
			// LoginUser taken from the session before it is returned.
			LoginUser loginUser = principals.oneByType(LoginUser.class);
			// 查询用户所拥有的角色id集合
			List<String> roleIdList = roleService.getRoleIdsByUserId(loginUser.getId());
			// 查询用户可用的兼职机构
			List<PartTimeDto> partTimeList = userService.getPartTimeList(loginUser.getId());
			loginUser.setPartTimeList(partTimeList);
			loginUser.setRoleIdList(roleIdList);
			
			return RespEntity.ok(loginUser);
		} catch (Exception e) {
			return RespEntity.failed(RespCodeEnum.ILLEGAL_TOKEN, "非法token");
		}finally {
			if(session.getStopTimestamp() != null) {
				log.debug("session(id={}),已被终止(stop)", token);
			}
			if(session.isExpired()) {
				log.debug("session(id={}),已过期(expired)", token);
			}
		}
		
	}

}

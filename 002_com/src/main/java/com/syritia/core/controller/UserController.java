/*
 * Exposes user administration under /user: create and update with role ids, enable, disable,
 * delete, password reset, username checks, paged listing, part-time organ assignments and the home
 * module. Every handler delegates to UserService, RoleService, OrganService or ModuleService.
 * Handlers that act on the caller read the LoginUser principal from the current Shiro Subject, so
 * they need an authenticated request. userInfo joins that principal with its role ids, the menu
 * tree those roles grant and the menus to open by default.
 */
package com.syritia.core.controller;

import cn.hutool.core.util.StrUtil;

import com.syritia.core.BizException;
import com.syritia.core.entity.Module;
import com.syritia.core.entity.Organ;
import com.syritia.core.entity.User;
import com.syritia.core.service.ModuleService;
import com.syritia.core.service.OrganService;
import com.syritia.core.service.RoleService;
import com.syritia.core.service.UserService;
import com.syritia.core.util.OrikaUtil;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.MenuTreeDto;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.PartTimeDto;
import com.syritia.core.vo.RespEntity;
import com.syritia.core.vo.UserDto;
import com.syritia.core.vo.UserInfoDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "用户管理")
@RestController
@RequestMapping(value = "/user", produces = "application/json")
public class UserController {
	private static final Logger log = LoggerFactory.getLogger(UserController.class);
	@Resource
	private UserService userService;
	@Resource
	private RoleService roleService;
	@Resource
	private OrganService organService;
	@Resource
	private ModuleService moduleService;
	
	@Operation(summary = "更新用户信息", method = "POST")
	@PostMapping("update")
	public RespEntity<Void> update(User user, String[] roles){
		userService.updateUser(user, roles);
		return RespEntity.ok();
	}
	
	@Operation(summary = "添加用户信息", method = "POST")
	@PostMapping("save")
	public RespEntity<Void> save(User user, String[] roles){
		// The same binding as update; the service stores the new user along with its role ids.
		userService.saveUser(user, roles);
		return RespEntity.ok();
	}
	
	
	@Operation(description = "获取用户信息")
	@GetMapping("userInfo")
	public RespEntity<UserInfoDto> userInfo(HttpServletRequest request){
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String userId = loginUser.getId();
		// Orika copies the fields that LoginUser and UserInfoDto share. userId is set explicitly
		// because the principal exposes it as id.
		UserInfoDto userInfoDto = OrikaUtil.map(loginUser, UserInfoDto.class);
		userInfoDto.setUserId(userId);
		// 根据loginUser查询该用户的role、菜单
		List<String> roleIdList = roleService.getRoleIdsByUserId(userId);
		// The module list is fetched once and reused for both the menu tree and the default-open
		// menu ids, so both always reflect the same roles.
		List<Module> moduleList = moduleService.getModuleListByRole(roleIdList);
		List<MenuTreeDto> menuTreeDtoList = moduleService.getMenuTreeByModuleList(moduleList);
		// 默认展开的菜单
		List<String> defaultOpeneds = moduleService.getDefaultOpenedsModule(moduleList);
		
		userInfoDto.setRoleIdList(roleIdList);
		userInfoDto.setMenus(menuTreeDtoList);
		userInfoDto.setDefaultOpeneds(defaultOpeneds);
		
		return RespEntity.ok(userInfoDto);
	}
	
	@Operation(description = "保存兼职机构")
	@PostMapping("savePartTime")
	public RespEntity<Void> savePartTime(String userId, String organId, @RequestParam(required=false) String post){
		// Both ids are required, while post is optional; the reply is a failure instead of an
		// exception when either id is blank.
		if(StrUtil.isBlank(userId) || StrUtil.isBlank(organId)) {
			return RespEntity.failed("用户id或者机构id不能为空");
		}
		userService.savePartTime(userId, organId, post);
		return RespEntity.ok();
	}
	
	@Operation(summary = "返回兼职机构")
	@GetMapping("getUserPartTime")
	public RespEntity<List<PartTimeDto>> getUserPartTime(String userId){
		List<PartTimeDto> list = userService.getPartTimeList(userId);
		return RespEntity.ok(list);
	}
	
	@Operation(summary = "删除用户的兼职机构")
	@PostMapping("delUserPartTime")
	public RespEntity<Void> delUserPartTime(String partTimeId){
		userService.delPartTime(partTimeId);
		return RespEntity.ok();
	}
	
	@Operation(summary = "更新用户兼职信息")
	@PostMapping("updateUserPartTime")
	public RespEntity<Void> updateUserPartTime(String id, @RequestParam(required=false) String organId, @RequestParam(required=false) String post){
		// At least one of organId and post must be non-blank. The id itself is not checked here
		// and is passed as given.
		if(StrUtil.isBlank(organId) && StrUtil.isBlank(post)){
			return RespEntity.failed("没有要更新的内容");
		}
		userService.updatePartTime(id, organId, post);
		return RespEntity.ok();
	}
	
	
	@Operation(summary = "获取用户首页模块")
	@PostMapping("getHomeModule")
	public RespEntity<String> getHomeModule(){
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String username = loginUser.getUsername();
		// The home module is read from the stored user record, not from the principal, so a change
		// made through updateHomeModule shows up without logging in again.
		User user = userService.getUserByUsername(username);
		if(user == null) {
			throw new BizException("用户不存在");
		}
		return RespEntity.ok(user.getHomeModule());
	}
	
	@Operation(summary = "更新用户首页模块")
	@PostMapping("updateHomeModule")
	public RespEntity<Void> updateHomeModule(String homeModule, HttpServletRequest request){
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String username = loginUser.getUsername();
		// The user is resolved from the caller's own username, so a caller can only change their
		// own home module.
		User user = userService.getUserByUsername(username);
		if(user == null) {
			throw new BizException("用户不存在");
		}
		userService.updateHomeModule(user.getId(), homeModule);

		return RespEntity.ok();
	}

	@Operation(summary = "分页获取用户列表")
	@GetMapping("userList")
	public RespEntity<PageResult<UserDto>> userList(String username, String fullName, String organId, Integer enabled,
			@RequestParam(required=false, defaultValue="1") Integer pageNo,
			@RequestParam(required=false, defaultValue="10") Integer pageSize){
		List<String> organIdList = new ArrayList<String>();
		// Without an organId, the list covers the caller's organ and the organs from
		// getAllSubOrgan. For example, a caller in organ A whose sub-organs come back as B and C
		// gets [B, C, A]. With an explicit organId, only that one organ is searched.
		if(StrUtil.isBlank(organId)) {
			// 以当前登录用户所属机构查找
			LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			String userOrganId = loginUser.getOrganId();
			List<Organ> allSubOrgan = organService.getAllSubOrgan(userOrganId);
			organIdList = allSubOrgan.stream().map(Organ::getId).collect(Collectors.toList());
			// 包括自身所属机构
			organIdList.add(userOrganId);
		}else {
			organIdList.add(organId);
		}

		PageResult<UserDto> pageResult = userService.getUserList(username, fullName,
				organIdList, enabled,pageNo, pageSize);
		
		return RespEntity.ok(pageResult);
	}
	
	@Operation(summary = "删除用户")
	@GetMapping("deleteUser")
	public RespEntity<Void> deleteUser(String id){
		userService.deleteUser(id);
		return RespEntity.ok();
	}
	
	@Operation(summary = "禁用用户")
	@GetMapping("disableUser")
	public RespEntity<Void> disableUser(String id){
		userService.disableUser(id);
		return RespEntity.ok();
	}
	
	@Operation(summary = "启用用户")
	@GetMapping("enableUser")
	public RespEntity<Void> enableUser(String id){
		userService.enableUser(id);
		return RespEntity.ok();
	}
	
	@Operation(summary = "重置密码")
	@GetMapping("resetPwd")
	public RespEntity<Void> resetPwd(String id){
		userService.resetPwd(id);
		return RespEntity.ok();
	}
	
	@Operation(summary = "是否默认密码")
	@GetMapping("isDefaultPwd")
	public RespEntity<Boolean> isDefaultPwd(){
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// The check always targets the logged-in caller, not a user id from the request.
		boolean defaultPwd = userService.isDefaultPwd(loginUser.getId());
		
		return RespEntity.ok(defaultPwd);
	}
	
	@Operation(summary = "校验登录名是否可用")
	@GetMapping("validateUsername")
	public RespEntity<Boolean> validateUsername(String id, String username){
		// Both id and username are passed to the service unchanged, and its Boolean is returned as
		// is.
		Boolean valid = userService.validateUsername(id, username);
		return RespEntity.ok(valid);
	}
}

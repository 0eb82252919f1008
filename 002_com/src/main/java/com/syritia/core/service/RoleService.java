/*
 * Manages roles and their links to modules, users and file permissions. Create, update and paged
 * lookups go through RoleMapper. Deleting a role also removes its RoleModule, UserRole and
 * FileAuth rows. getRoleList limits roles to the logged-in user's organ and its descendants, using
 * the Shiro principal and OrganService.getAllSubOrgan. isSuperAdmin compares role ids against a
 * fixed admin role id.
 */
package com.syritia.core.service;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.syritia.core.BizException;
import com.syritia.core.entity.FileAuth;
import com.syritia.core.entity.Organ;
import com.syritia.core.entity.Role;
import com.syritia.core.entity.RoleModule;
import com.syritia.core.entity.UserRole;
import com.syritia.core.mapper.FileAuthMapper;
import com.syritia.core.mapper.RoleMapper;
import com.syritia.core.mapper.RoleModuleMapper;
import com.syritia.core.mapper.UserRoleMapper;
import com.syritia.core.util.OrikaUtil;
import com.syritia.core.vo.LoginUser;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.RoleDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RoleService {

    private static final Logger log = LoggerFactory.getLogger(RoleService.class);

    @Resource
    private RoleMapper roleMapper;

    @Resource
    private RoleModuleMapper roleModuleMapper;

    @Resource
    private OrganService organService;

    @Resource
    private UserRoleMapper userRoleMapper;

    @Resource
    private FileAuthMapper fileAuthMapper;

    /**
     * isSuperAdmin treats this role id as the super administrator.
     */
    private String adminId = "1";

    /**
     * 检查角色列表中有无指定的管理员角色
     * @param roleIdList 角色ID列表
     * @return
     */
    public boolean isSuperAdmin(List<String> roleIdList) {
        // Any matching id sets the flag. The loop keeps going after a match, but the result is the
        // same. A null or empty list gives false. Example: ["5", "1"] gives true.
        boolean isSuperAdmin = false;
        if (roleIdList != null && !roleIdList.isEmpty()) {
            for (String roleId : roleIdList) {
                if (adminId.equals(roleId)) {
                    isSuperAdmin = true;
                }
            }
            return isSuperAdmin;
        }
        return isSuperAdmin;
    }

    /**
     * 生成新ID并插入记录
     * @param role
     */
    public void saveRole(Role role) {
        // A new objectId replaces any id already set on the role.
        String id = IdUtil.objectId();
        role.setId(id);
        roleMapper.insert(role);
    }

    /**
     * 根据ID更新记录
     * @param role
     */
    public void updateRole(Role role) {
        String id = role.getId();
        if (StrUtil.isBlank(id)) {
            throw new BizException("id\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // Zero affected rows means no role has this id, and a BizException carrying the id is
        // thrown.
        int count = roleMapper.updateById(role);
        if (count < 1) {
            throw new BizException("\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u7684\u8bb0\u5f55:id=" + id);
        }
    }

    public void deleteRole(String id) {
        // The role row is removed first, then its module grants, user assignments and file
        // permission rows, each matched by roleId. These deletes are by condition, so a role with
        // no links still deletes without error.
        roleMapper.deleteById(id);

        LambdaQueryWrapper<RoleModule> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(RoleModule::getRoleId, id);
        roleModuleMapper.delete(lambdaQueryWrapper);

        LambdaQueryWrapper<UserRole> lambdaQueryWrapper2 = new LambdaQueryWrapper<>();
        lambdaQueryWrapper2.eq(UserRole::getRoleId, id);
        userRoleMapper.delete(lambdaQueryWrapper2);

        LambdaQueryWrapper<FileAuth> lambdaQueryWrapper3 = new LambdaQueryWrapper<>();
        lambdaQueryWrapper3.eq(FileAuth::getRoleId, id);
        fileAuthMapper.delete(lambdaQueryWrapper3);
    }

    public List<Role> getUserRoleByUsername(String username) {
        // Delegates to a custom mapper query that looks up roles by username.
        return roleMapper.getUserRoleByUsername(username);
    }

    public List<Role> getUserRoleByUserId(String userId) {
        // Delegates to a custom mapper query that looks up roles by user id.
        return roleMapper.getUserRoleByUserId(userId);
    }

    /**
     * 根据条件分页查询角色信息
     * @param organIds 机构ID列表
     * @param roleName 角色名称
     * @param pageNo 页码（从1开始）
     * @param pageSize 每页记录数
     * @return
     */
    public PageResult<RoleDto> getPageRoleList(List<String> organIds, String roleName, Integer pageNo, Integer pageSize) {
        QueryWrapper<Role> wrapper = new QueryWrapper<>();
        // Only roles whose organId is in organIds are paged. The name condition applies only when
        // it is non-blank, and it matches as a substring.
        wrapper.lambda().in(Role::getOrganId, organIds);
        wrapper.lambda().like((StrUtil.isNotBlank(roleName)), Role::getRoleName, roleName);
        Page<Role> page = new Page(pageNo, pageSize);
        Page<Role> rolePage = roleMapper.selectPage(page, wrapper);

        List<RoleDto> roleDtos = OrikaUtil.mapAsList(rolePage.getRecords(), RoleDto.class);
        return PageResult.<RoleDto>builder().data(roleDtos).total(rolePage.getTotal()).pages(rolePage.getPages()).build();
    }

    /**
     * 查询登录用户所在机构及其下级机构的角色
     * @return
     */
    public List<RoleDto> getRoleList() {
        // This code expects the current Shiro subject's principal to be a LoginUser.
        LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
        String userOrganId = loginUser.getOrganId();
        List<Organ> allSubOrgan = organService.getAllSubOrgan(userOrganId);
        List<String> organIdList = allSubOrgan.stream().map(organ -> organ.getId()).collect(Collectors.toList());
        // The user's own organ is added after its descendants so that its own roles are included.
        // Example: organ X with children Y and Z gives [Y, Z, X].
        organIdList.add(userOrganId);

        QueryWrapper<Role> wrapper = new QueryWrapper<>();
        wrapper.lambda().in(Role::getOrganId, organIdList);
        List<Role> roleList = roleMapper.selectList(wrapper);
        return OrikaUtil.mapAsList(roleList, RoleDto.class);
    }

    /**
     * 验证角色名称是否重复
     * @param roleName 角色名称
     * @return
     */
    public boolean validateRoleName(String roleId, String roleName) {
        // A blank name is reported as not valid.
        if (StrUtil.isBlank(roleName)) {
            return false;
        }
        QueryWrapper<Role> wrapper = new QueryWrapper<>();
        // When roleId is given, that role is excluded, so an update that keeps its own name
        // passes. On create, roleId is blank and every role is checked. Example: if role 7 is
        // named Ops, ("7", "Ops") gives true and (null, "Ops") gives false.
        wrapper.lambda().ne(StrUtil.isNotBlank(roleId), Role::getId, roleId);
        wrapper.lambda().eq((StrUtil.isNotBlank(roleName)), Role::getRoleName, roleName);
        Long count = roleMapper.selectCount(wrapper);
        // The result is true only when no other role has exactly this name.
        return count < 1;
    }

    /**
     * 获取用户所拥有的角色ID
     * @param userId
     * @return
     */
    public List<String> getRoleIdsByUserId(String userId) {
        QueryWrapper<UserRole> wrapper = new QueryWrapper<>();
        // Reads the UserRole link rows directly, with no join to roles, and returns their roleIds
        // in query order.
        wrapper.lambda().eq(UserRole::getUserId, userId);
        List<UserRole> userRoleList = userRoleMapper.selectList(wrapper);

        List<String> roleIds = new ArrayList<>();
        for (UserRole userRole : userRoleList) {
            roleIds.add(userRole.getRoleId());
        }
        return roleIds;
    }
}

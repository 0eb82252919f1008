/*
 * Manages users in the database: create, update, delete, paged search, enable or disable,
 * passwords and part-time posts in other organs. Role links live in a separate table that saveUser
 * and updateUser rewrite, and deleteUser clears along with part-time rows, each within one
 * transaction. Passwords are stored as the salted MD5 that login compares against, so encrypt and
 * the realm must stay in step. Lookups go through MyBatis-Plus wrappers where a leading boolean
 * skips a condition for blank input.
 */
package com.syritia.core.service;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.syritia.core.BizException;
import com.syritia.core.config.SysProperties;
import com.syritia.core.entity.Organ;
import com.syritia.core.entity.PartTime;
import com.syritia.core.entity.User;
import com.syritia.core.entity.UserRole;
import com.syritia.core.mapper.OrganMapper;
import com.syritia.core.mapper.PartTimeMapper;
import com.syritia.core.mapper.UserMapper;
import com.syritia.core.mapper.UserRoleMapper;
import com.syritia.core.shiro.CustomRealm;
import com.syritia.core.util.OrikaUtil;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.PartTimeDto;
import com.syritia.core.vo.UserDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户服务类: user records, their roles, passwords and part-time posts
 */
@Service
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    @Resource
    private UserMapper userMapper;

    @Resource
    private UserRoleMapper userRoleMapper;

    @Resource
    private PartTimeMapper partTimeMapper;

    @Resource
    private OrganMapper organMapper;

    @Resource
    private SysProperties sysProperties;

    /**
     * 按原有ID插入记录
     * @param user
     */
    public void addUser(User user) {
        // Keeps the caller's id and password as given, unlike saveUser.
        userMapper.insert(user);
    }

    /**
     * 生成新ID并插入记录, 密码为默认密码
     * @param user 用户
     * @param roles 角色ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveUser(User user, String[] roles) {
        // A null id checks the name against every existing user; a blank name is refused here too.
        if (!validateUsername(null, user.getUsername())) {
            throw new BizException("登录名已存在");
        }
        user.setId(IdUtil.objectId());
        // New users always start on the configured default password, which isDefaultPwd later
        // detects.
        user.setPwd(encrypt(sysProperties.getDefaultPassword()));
        user.setCreateTime(new Date());
        userMapper.insert(user);
        // Runs inside the same transaction, so a failed role insert also removes the new user.
        saveUserRoles(user.getId(), roles);
    }

    /**
     * 根据ID更新记录; the password changes only through updatePwd and resetPwd
     * @param user
     */
    public void updateUser(User user) {
        String id = user.getId();
        if (StrUtil.isBlank(id)) {
            throw new BizException("id不能为空");
        }
        // Null fields are left out by updateById, so this keeps the stored password whatever the
        // caller sent.
        user.setPwd(null);
        int count = userMapper.updateById(user);
        if (count < 1) {
            throw new BizException("没有找到对应的记录:id=" + id);
        }
    }

    /**
     * 更新用户及其角色
     * @param user 用户
     * @param roles 角色ID, 替换原有角色
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateUser(User user, String[] roles) {
        // The user row goes first, so an unknown id throws before any role links are deleted.
        updateUser(user);
        QueryWrapper<UserRole> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(UserRole::getUserId, user.getId());
        // Replaces rather than merges: all old role links go, then the given ones are inserted; a
        // null array leaves the user with no roles.
        userRoleMapper.delete(wrapper);
        saveUserRoles(user.getId(), roles);
    }

    private void saveUserRoles(String userId, String[] roles) {
        if (roles == null) {
            return;
        }
        // One insert per role; a repeated id gives a repeated link row.
        for (String roleId : roles) {
            userRoleMapper.insert(new UserRole().setUserId(userId).setRoleId(roleId));
        }
    }

    /**
     * 删除用户及其角色、兼职
     * @param id 用户ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteUser(String id) {
        // Rows are removed one table at a time; with rollbackFor any exception undoes all three
        // deletes.
        userMapper.deleteById(id);

        QueryWrapper<UserRole> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(UserRole::getUserId, id);
        userRoleMapper.delete(wrapper);

        QueryWrapper<PartTime> wrapper2 = new QueryWrapper<>();
        wrapper2.lambda().eq(PartTime::getUserId, id);
        partTimeMapper.delete(wrapper2);
    }

    /**
     * 查询机构的用户
     * @param organId 机构ID, 为空时查询全部
     * @return
     */
    public List<UserDto> getUserList(String organId) {
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        // The condition is skipped for a blank organId, which then returns all users.
        wrapper.lambda().eq(StrUtil.isNotBlank(organId), User::getOrganId, organId);
        wrapper.lambda().orderByAsc(User::getOrderNo);
        return OrikaUtil.mapAsList(userMapper.selectList(wrapper), UserDto.class);
    }

    /**
     * 根据条件分页查询用户
     * @param username 登录名
     * @param fullName 姓名
     * @param organIds 机构ID列表
     * @param enabled 是否启用
     * @param pageNo 页码（从1开始）
     * @param pageSize 每页记录数
     * @return
     */
    public PageResult<UserDto> getUserList(String username, String fullName, List<String> organIds, Integer enabled,
                                           Integer pageNo, Integer pageSize) {
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().like(StrUtil.isNotBlank(username), User::getUsername, username);
        wrapper.lambda().like(StrUtil.isNotBlank(fullName), User::getFullname, fullName);
        // A null or empty list adds no condition at all, rather than an IN () that would match
        // nothing.
        wrapper.lambda().in(organIds != null && !organIds.isEmpty(), User::getOrganId, organIds);
        wrapper.lambda().eq(enabled != null, User::getEnabled, enabled);
        wrapper.lambda().orderByAsc(User::getOrderNo).orderByAsc(User::getUsername);
        // pageNo counts from 1: pageNo 2 with pageSize 10 gives rows 11 to 20 in order of orderNo,
        // then username.
        Page<User> page = Page.of(pageNo, pageSize);
        Page<User> userPage = userMapper.selectPage(page, wrapper);

        List<UserDto> userDtos = OrikaUtil.mapAsList(userPage.getRecords(), UserDto.class);
        return PageResult.convert(userPage, userDtos);
    }

    /**
     * 保存兼职机构
     */
    public void savePartTime(String userId, String organId, String post) {
        // A new id is generated each call, so the same organ and post can be saved twice.
        partTimeMapper.insert(new PartTime().setId(IdUtil.objectId()).setUserId(userId).setOrganId(organId).setPost(post));
    }

    /**
     * 查询用户的兼职机构
     * @param userId 用户ID
     * @return 兼职列表, 带机构代码与名称
     */
    public List<PartTimeDto> getPartTimeList(String userId) {
        QueryWrapper<PartTime> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(PartTime::getUserId, userId);
        List<PartTime> partTimeList = partTimeMapper.selectList(wrapper);

        List<PartTimeDto> partTimeDtoList = new ArrayList<>();
        for (PartTime partTime : partTimeList) {
            PartTimeDto partTimeDto = new PartTimeDto().setId(partTime.getId()).setUserId(partTime.getUserId())
                    .setOrganId(partTime.getOrganId()).setPost(partTime.getPost());
            // One organ lookup per part-time row; an organ that no longer exists leaves code and
            // name null but keeps the row.
            Organ organ = organMapper.selectById(partTime.getOrganId());
            if (organ != null) {
                partTimeDto.setOrganCode(organ.getOrganCode()).setOrganName(organ.getOrganName());
            }
            partTimeDtoList.add(partTimeDto);
        }
        return partTimeDtoList;
    }

    /**
     * 删除兼职
     */
    public void delPartTime(String partTimeId) {
        partTimeMapper.deleteById(partTimeId);
    }

    /**
     * 更新兼职的机构或职务, 为空的不更新
     */
    public void updatePartTime(String id, String organId, String post) {
        if (StrUtil.isBlank(id)) {
            throw new BizException("id不能为空");
        }
        // emptyToNull makes an empty string null, so updateById leaves that column as it is.
        PartTime partTime = new PartTime().setId(id).setOrganId(StrUtil.emptyToNull(organId)).setPost(StrUtil.emptyToNull(post));
        if (partTimeMapper.updateById(partTime) < 1) {
            throw new BizException("没有找到对应的记录:id=" + id);
        }
    }

    /**
     * 根据登录名查询用户
     * @param username 登录名
     * @return 用户, 不存在时为null
     */
    public User getUserByUsername(String username) {
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getUsername, username);
        // selectOne throws if more than one row matches; validateUsername keeps names unique.
        return userMapper.selectOne(wrapper);
    }

    /**
     * 更新首页模块
     */
    public void updateHomeModule(String userId, String homeModule) {
        LambdaUpdateWrapper<User> wrapper = new LambdaUpdateWrapper<>();
        wrapper.set(User::getHomeModule, homeModule).eq(User::getId, userId);
        // Updates by id through the wrapper; an id that matches no row changes nothing and raises
        // no error.
        userMapper.update(wrapper);
    }

    /**
     * 停用用户, who can then no longer log in
     */
    public void disableUser(String id) {
        LambdaUpdateWrapper<User> wrapper = new LambdaUpdateWrapper<>();
        // Both the flag and the time it was disabled are set in one statement.
        wrapper.set(User::getEnabled, 0).set(User::getDisableDateTime, new Date()).eq(User::getId, id);
        userMapper.update(wrapper);
    }

    /**
     * 启用用户
     */
    public void enableUser(String id) {
        LambdaUpdateWrapper<User> wrapper = new LambdaUpdateWrapper<>();
        wrapper.set(User::getEnabled, 1).set(User::getEnabledDatetime, new Date()).eq(User::getId, id);
        userMapper.update(wrapper);
    }

    /**
     * 重置为默认密码
     */
    public void resetPwd(String id) {
        // Stores the hash of the default password, not the plain text, so login still compares
        // hashes.
        updatePwd(id, encrypt(sysProperties.getDefaultPassword()));
    }

    /**
     * 是否仍是默认密码
     */
    public boolean isDefaultPwd(String userId) {
        User user = userMapper.selectById(userId);
        // An unknown user counts as not on the default password.
        return user != null && encrypt(sysProperties.getDefaultPassword()).equals(user.getPwd());
    }

    /**
     * 校验登录名是否可用: no other user has it; a blank name is not
     * @param id 用户ID, 修改时排除自身
     * @param username 登录名
     */
    public Boolean validateUsername(String id, String username) {
        if (StrUtil.isBlank(username)) {
            return false;
        }
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        // The id condition applies only when id is given: with id "a1" and name "bob", true means
        // no user other than a1 is called bob.
        wrapper.lambda().ne(StrUtil.isNotBlank(id), User::getId, id);
        wrapper.lambda().eq(User::getUsername, username);
        return userMapper.selectCount(wrapper) < 1;
    }

    /**
     * 修改密码
     * @param userId 用户ID
     * @param pwd 已加密的密码
     */
    public void updatePwd(String userId, String pwd) {
        // 只更新密码: a new User carries enabled=1, so updateById would also enable the user
        LambdaUpdateWrapper<User> wrapper = new LambdaUpdateWrapper<>();
        wrapper.set(User::getPwd, pwd).eq(User::getId, userId);
        userMapper.update(wrapper);
    }

    /**
     * 密码加密, the rule of the login
     */
    private String encrypt(String password) {
        // Hutool returns lowercase hex, matching the realm's check; changing the salt or format
        // would make every stored password fail.
        return SecureUtil.md5(password + CustomRealm.SALT);
    }
}

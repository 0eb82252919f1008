/*
 * MyBatis-Plus mapper for Role that adds two lookups of a user's roles, by username or by user id.
 */
package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.Role;

import java.util.List;

/**
 *
 * @Description: Role Mapper 接口
 */
public interface RoleMapper extends BaseMapper<Role> {

    List<Role> getUserRoleByUsername(String username);

    List<Role> getUserRoleByUserId(String userId);

}

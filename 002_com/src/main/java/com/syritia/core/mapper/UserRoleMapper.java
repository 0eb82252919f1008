package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.UserRole;

/**
 *
 * @Description: UserRole Mapper 接口
 */
public interface UserRoleMapper extends BaseMapper<UserRole> {

}

package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.User;

/**
 *
 * @Description: User Mapper 接口
 */
public interface UserMapper extends BaseMapper<User> {

}

package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.RoleModule;

/**
 *
 * @Description: RoleModule Mapper 接口
 */
public interface RoleModuleMapper extends BaseMapper<RoleModule> {

}

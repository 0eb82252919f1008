package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.Module;

/**
 *
 * @Description: Module Mapper 接口
 */
public interface ModuleMapper extends BaseMapper<Module> {

}

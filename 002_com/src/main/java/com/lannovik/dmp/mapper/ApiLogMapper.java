package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.ApiLogEntity;

/**
 * ApiLogEntity Mapper 接口
 */
public interface ApiLogMapper extends BaseMapper<ApiLogEntity> {

}

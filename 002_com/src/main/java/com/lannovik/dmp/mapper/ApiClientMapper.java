package com.lannovik.dmp.mapper;

import com.github.yulichang.base.MPJBaseMapper;
import com.lannovik.dmp.entity.ApiClientEntity;

/**
 * ApiClientEntity Mapper 接口
 */
public interface ApiClientMapper extends MPJBaseMapper<ApiClientEntity> {

}

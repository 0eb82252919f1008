package com.lannovik.dmp.mapper;

import com.github.yulichang.base.MPJBaseMapper;
import com.lannovik.dmp.entity.ApiAuthorizationEntity;

/**
 * ApiAuthorizationEntity Mapper 接口
 */
public interface ApiAuthorizationMapper extends MPJBaseMapper<ApiAuthorizationEntity> {

}

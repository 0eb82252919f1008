package com.lannovik.dmp.mapper;

import com.github.yulichang.base.MPJBaseMapper;
import com.lannovik.dmp.entity.ApiGroupEntity;

/**
 * ApiGroupEntity Mapper 接口
 */
public interface ApiGroupMapper extends MPJBaseMapper<ApiGroupEntity> {

}

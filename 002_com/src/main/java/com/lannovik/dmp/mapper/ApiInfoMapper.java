package com.lannovik.dmp.mapper;

import com.github.yulichang.base.MPJBaseMapper;
import com.lannovik.dmp.entity.ApiInfoEntity;

/**
 * ApiInfoEntity Mapper 接口
 */
public interface ApiInfoMapper extends MPJBaseMapper<ApiInfoEntity> {

}

package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.ApiClientAttributeEntity;

/**
 * ApiClientAttributeEntity Mapper 接口
 */
public interface ApiClientAttributeMapper extends BaseMapper<ApiClientAttributeEntity> {

}

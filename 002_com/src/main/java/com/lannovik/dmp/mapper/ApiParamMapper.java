package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.ApiParamEntity;

/**
 * ApiParamEntity Mapper 接口
 */
public interface ApiParamMapper extends BaseMapper<ApiParamEntity> {

}

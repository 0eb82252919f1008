package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.ApiAccessStatsEntity;

/**
 * ApiAccessStatsEntity Mapper 接口
 */
public interface ApiAccessStatsMapper extends BaseMapper<ApiAccessStatsEntity> {

}

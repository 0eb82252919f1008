package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.ClientAccessStatsEntity;

/**
 * ClientAccessStatsEntity Mapper 接口
 */
public interface ClientAccessStatsMapper extends BaseMapper<ClientAccessStatsEntity> {

}

package com.lannovik.dmp.mapper;

import com.github.yulichang.base.MPJBaseMapper;
import com.lannovik.dmp.entity.TransitionEntity;

/**
 * TransitionEntity Mapper 接口
 */
public interface TransitionMapper extends MPJBaseMapper<TransitionEntity> {

}

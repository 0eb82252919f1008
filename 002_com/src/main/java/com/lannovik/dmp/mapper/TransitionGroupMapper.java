package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.TransitionGroupEntity;

/**
 * TransitionGroupEntity Mapper 接口
 */
public interface TransitionGroupMapper extends BaseMapper<TransitionGroupEntity> {

}

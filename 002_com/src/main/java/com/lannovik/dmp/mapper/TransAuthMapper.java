package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.TransAuthEntity;

/**
 * TransAuthEntity Mapper 接口
 */
public interface TransAuthMapper extends BaseMapper<TransAuthEntity> {

}

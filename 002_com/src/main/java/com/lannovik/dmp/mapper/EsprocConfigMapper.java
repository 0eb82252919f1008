package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.EsprocConfigEntity;

/**
 * EsprocConfigEntity Mapper 接口
 */
public interface EsprocConfigMapper extends BaseMapper<EsprocConfigEntity> {

}

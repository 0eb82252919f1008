package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.Organ;

/**
 *
 * @Description: Organ Mapper 接口
 */
public interface OrganMapper extends BaseMapper<Organ> {

}

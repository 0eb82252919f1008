package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.PartTime;

/**
 *
 * @Description: PartTime Mapper 接口
 */
public interface PartTimeMapper extends BaseMapper<PartTime> {

}

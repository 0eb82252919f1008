package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.JobLogEntity;

/**
 * JobLogEntity Mapper 接口
 */
public interface JobLogMapper extends BaseMapper<JobLogEntity> {

}

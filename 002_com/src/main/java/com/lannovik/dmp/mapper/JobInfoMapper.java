package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.JobInfoEntity;

/**
 * JobInfoEntity Mapper 接口
 */
public interface JobInfoMapper extends BaseMapper<JobInfoEntity> {

}

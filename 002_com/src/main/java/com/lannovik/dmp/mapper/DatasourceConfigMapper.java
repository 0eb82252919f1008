package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lannovik.dmp.entity.DataSourceConfigEntity;

/**
 * DataSourceConfigEntity Mapper 接口
 */
public interface DatasourceConfigMapper extends BaseMapper<DataSourceConfigEntity> {

}

/*
 * MyBatis-Plus mapper for ModuleLog rows that adds one query returning chart data points filtered
 * by time window, module id and username.
 */
package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.ModuleLog;
import com.syritia.core.vo.EchartsDataDto;

import java.util.Date;
import java.util.List;

/**
 *
 * @Description: ModuleLog Mapper 接口
 */
public interface ModuleLogMapper extends BaseMapper<ModuleLog> {

     List<EchartsDataDto> getModuleChartData(Date startDatetime, Date endDatetime,String moduleId,String username);
}

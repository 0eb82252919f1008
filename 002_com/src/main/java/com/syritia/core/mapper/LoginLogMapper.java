/*
 * MyBatis-Plus mapper for LoginLog rows that adds one query returning chart data points for a time
 * window and a username.
 */
package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.LoginLog;
import com.syritia.core.vo.EchartsDataDto;

import java.util.Date;
import java.util.List;

/**
 *
 * @Description: LoginLog Mapper 接口
 */
public interface LoginLogMapper extends BaseMapper<LoginLog> {
    List<EchartsDataDto> getLoginChartData(Date startTime, Date endTime,String username);
}

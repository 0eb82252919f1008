package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.FileAuth;

/**
 *
 * @Description: FileAuth Mapper 接口
 */
public interface FileAuthMapper extends BaseMapper<FileAuth> {

}

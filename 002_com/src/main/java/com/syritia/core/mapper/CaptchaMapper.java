package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.Captcha;

/**
 *
 * @Description: Captcha Mapper 接口
 */
public interface CaptchaMapper extends BaseMapper<Captcha> {

}

/*
 * Deletes stored captcha records created more than ten minutes ago through the base service's
 * remove call with a lambda query condition.
 */
package com.syritia.core.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.syritia.core.entity.Captcha;
import com.syritia.core.mapper.CaptchaMapper;

import java.util.Date;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
public class CaptchaService extends ServiceImpl<CaptchaMapper, Captcha> {

	// 清理过期(10分钟)的验证码
	public void cleanCaptcha() {
		// Cutoff is now minus ten minutes; with a strict less-than, a captcha exactly ten minutes
		// old stays and one eleven minutes old is removed.
		DateTime cutoff = DateUtil.offsetMinute(new Date(), -10);

		Wrapper<Captcha> wrapper = new QueryWrapper<Captcha>().lambda().lt(Captcha::getCreateTime, cutoff);
		remove(wrapper);
	}
}

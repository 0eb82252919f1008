/*
 * Generates fake Chinese personal names and 18-character ID card numbers. Both use isMale to pick
 * the gender, choosing at random for unknown input. An ID number is built from a region code, a
 * birth date within a range, two random digits and a gender digit, followed by a weighted check
 * character.
 */
package com.lannovik.dmp.fun;

import cn.hutool.core.util.RandomUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * 随机生成姓名、身份证号码
 */
public class RandomInfo {

    private static final String SURNAMES = "王李张刘陈杨黄赵吴周徐孙马朱胡郭何高林罗郑梁谢宋唐许韩冯邓曹彭曾肖田董袁潘于蒋蔡余杜叶程苏魏吕丁任沈姚卢姜崔钟谭陆汪范金石廖贾夏韦付方白邹孟熊秦邱江尹薛闫段雷侯龙史陶黎贺顾毛郝龚邵万钱严覃武戴莫孔向汤";

    private static final String MALE_NAME_CHARS = "伟强磊军勇杰涛明超斌鹏辉华建国峰俊浩宇航志刚文博晨阳海波林东平亮毅凯龙飞";

    private static final String FEMALE_NAME_CHARS = "芳娜敏静丽艳娟霞秀英玲桂兰婷雪梅琳萍红燕颖慧倩洁晶璐欣怡佳琪雨薇月瑶";

    /**
     * 身份证号码前17位的加权因子(GB 11643)
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * 校验码, 按加权和除以11的余数取值
     */
    private static final String CHECK_CODES = "10X98765432";

    /**
     * 随机姓名
     *
     * @param sex 男/女, 其它值(含null)随机
     */
    public String randFullName(String sex) {
        boolean male = isMale(sex);
        String nameChars = male ? MALE_NAME_CHARS : FEMALE_NAME_CHARS;
        // 单姓, 名字一到两个字
        StringBuilder name = new StringBuilder().append(RandomUtil.randomChar(SURNAMES));
        // The upper bound of randomInt is exclusive, so the given name has 1 or 2 characters.
        int size = RandomUtil.randomInt(1, 3);
        for (int i = 0; i < size; i++) {
            name.append(RandomUtil.randomChar(nameChars));
        }
        return name.toString();
    }

    /**
     * 随机身份证号码
     *
     * @param regionCode 行政区划代码前缀(2位省, 4位市, 6位区县), 空时在全国随机
     * @param min        最早的出生日期, null时为max前80年
     * @param max        最晚的出生日期, null时为今天
     * @param sex        男/女, 其它值(含null)随机
     */
    public String randIDCardNo(String regionCode, LocalDate min, LocalDate max, String sex) {
        LocalDate maxDate = max != null ? max : LocalDate.now();
        LocalDate minDate = min != null ? min : maxDate.minusYears(80);
        // The +1 makes the span inclusive, so max itself can be drawn; when min equals max the
        // span is 1, randomLong(1) returns 0 and the birthday is min.
        LocalDate birthday = minDate.plusDays(RandomUtil.randomLong(ChronoUnit.DAYS.between(minDate, maxDate) + 1));
        // 顺序码: 两位随机数加性别位(男单女双)
        int sexDigit = RandomUtil.randomInt(5) * 2 + (isMale(sex) ? 1 : 0);
        // The check loop reads the first 17 characters: region code, eight date digits as
        // yyyyMMdd, two random digits, then the gender digit.
        String body = new RegionalismCode201912().getRandomRegionalismCode(regionCode)
                + birthday.format(DateTimeFormatter.BASIC_ISO_DATE)
                + RandomUtil.randomNumbers(2) + sexDigit;
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (body.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder indexes CHECK_CODES; a weighted sum of 200 gives 200 % 11 = 2 and the
        // letter X.
        return body + CHECK_CODES.charAt(sum % 11);
    }

    private boolean isMale(String sex) {
        if ("男".equals(sex)) {
            return true;
        }
        if ("女".equals(sex)) {
            return false;
        }
        // Any other value, including null or an empty string, flips a fair coin, so repeated calls
        // with the same unknown sex can differ.
        return RandomUtil.randomBoolean();
    }
}

/*
 * Maps each choice of the value calculator node to a display label and an SPL expression template.
 * convert fills positional slots 1 to 3 with the parameters A, B and C.
 */
package com.lannovik.dmp.enums;

import com.lannovik.dmp.NotProguard;

/**
 * 值计算器节点的计算器: 由参数A、B、C(字段名或表达式)生成SPL表达式
 */
@NotProguard
public enum CalculatorEnum {
    ADD("加(A+B)", "(%1$s+%2$s)"),
    SUBTRACT("减(A-B)", "(%1$s-%2$s)"),
    MULTIPLY("乘(A*B)", "(%1$s*%2$s)"),
    DIVIDE("除(A/B)", "(%1$s/%2$s)"),
    /**
     * The doubled %% gives one literal percent sign, so MOD.convert("a", "b", null) gives (a%b).
     */
    MOD("取余(A%B)", "(%1$s%%%2$s)"),
    ABS("绝对值(A)", "abs(%1$s)"),
    POWER("乘方(A的B次方)", "power(%1$s,%2$s)"),
    MAX("较大值(A,B)", "max(%1$s,%2$s)"),
    MIN("较小值(A,B)", "min(%1$s,%2$s)"),
    CONCAT("连接(A和B)", "concat(%1$s,%2$s)"),
    SUBSTRING("截取(A从第B个字符起取C个)", "mid(%1$s,%2$s,%3$s)"),
    REPLACE("替换(A中的B换为C)", "replace(%1$s,%2$s,%3$s)"),
    UPPER("转大写(A)", "upper(%1$s)"),
    LOWER("转小写(A)", "lower(%1$s)"),
    TRIM("去掉首尾空白(A)", "trim(%1$s)"),
    LENGTH("长度(A)", "len(%1$s)"),
    IF("条件(A成立取B,否则取C)", "if(%1$s,%2$s,%3$s)"),
    ADD_DAYS("日期加天数(A加B天)", "elapse(%1$s,%2$s)"),
    DAYS_BETWEEN("相差天数(A到B)", "interval(%1$s,%2$s)");

    private final String label;

    /**
     * 表达式模板, %1$s、%2$s、%3$s 依次为A、B、C
     */
    private final String pattern;

    CalculatorEnum(String label, String pattern) {
        this.label = label;
        this.pattern = pattern;
    }

    public String getLabel() {
        return label;
    }

    /**
     * 生成SPL表达式, 例如 ADD.convert("price", "tax", null) 为 (price+tax)
     */
    public String convert(String a, String b, String c) {
        // String.format ignores extra arguments, so a null C with a two-slot pattern leaves no
        // trace. A null that the pattern does use prints as the text null, e.g. ABS.convert(null,
        // null, null) gives abs(null).
        return String.format(pattern, a, b, c);
    }
}

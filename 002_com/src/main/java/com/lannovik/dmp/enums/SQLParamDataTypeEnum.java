/*
 * Maps each interface parameter type to a conversion from the raw request string into a Java
 * value, using Hutool's Convert for numbers, dates and booleans. Scalar constants return one
 * value, while every constant whose name ends in ARRAY splits the input on commas and converts
 * each piece the same way as its scalar form. Each constant also carries a display label that
 * getLabel returns.
 */
package com.lannovik.dmp.enums;

import cn.hutool.core.convert.Convert;

import com.lannovik.dmp.NotProguard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 接口参数字段类型枚举
 */
@NotProguard
public enum SQLParamDataTypeEnum {
    NUMBER("数值") {
        @Override
        public Number convert(String str) {
            return Convert.toNumber(str);
        }
    },
    STRING("字符串") {
        @Override
        public String convert(String str) {
            return str;
        }
    },
    DATE("日期") {
        @Override
        public Date convert(String str) {
            return Convert.toDate(str);
        }
    },
    DATETIME("日期时间") {
        @Override
        public Date convert(String str) {
            // DATE, DATETIME and TIME all parse with the same Convert.toDate call, so they differ
            // only by their label.
            return Convert.toDate(str);
        }
    },
    TIME("时间") {
        @Override
        public Date convert(String str) {
            return Convert.toDate(str);
        }
    },
    BOOLEAN("布尔") {
        @Override
        public Boolean convert(String str) {
            return Convert.toBool(str);
        }
    },
    NUMBERARRAY("数值数组") {
        @Override
        public List<Number> convert(String str) {
            // The split is on bare commas with no trimming, and Java's split drops trailing empty
            // pieces. So "1,2," yields two numbers, while "" yields a list of one element. A null
            // input throws NullPointerException here.
            String[] strs = str.split(",");
            List<Number> values = new ArrayList<>();
            for (String strValue : strs) {
                values.add(Convert.toNumber(strValue));
            }
            return values;
        }
    },
    STRINGARRAY("字符串数组") {
        @Override
        public List<String> convert(String str) {
            String[] strs = str.split(",");
            // Arrays.asList returns a fixed-size list backed by the split array, so callers cannot
            // add or remove elements. Pieces keep their spaces: "a, b" gives "a" and " b".
            return Arrays.asList(strs);
        }
    },
    DATEARRAY("日期数组") {
        @Override
        public List<Date> convert(String str) {
            String[] strs = str.split(",");
            List<Date> values = new ArrayList<>();
            for (String strValue : strs) {
                values.add(Convert.toDate(strValue));
            }
            return values;
        }
    },
    DATETIMEARRAY("日期时间数组") {
        @Override
        public List<Date> convert(String str) {
            String[] strs = str.split(",");
            List<Date> values = new ArrayList<>();
            for (String strValue : strs) {
                values.add(Convert.toDate(strValue));
            }
            return values;
        }
    },
    TIMEARRAY("时间数组") {
        @Override
        public List<Date> convert(String str) {
            String[] strs = str.split(",");
            List<Date> values = new ArrayList<>();
            for (String strValue : strs) {
                values.add(Convert.toDate(strValue));
            }
            return values;
        }
    };

    private String label;

    SQLParamDataTypeEnum(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * 转换
     *
     * @param str
     * @return
     */
    public abstract Object convert(String str);
}

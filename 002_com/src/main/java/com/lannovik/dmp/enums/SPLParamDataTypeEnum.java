/*
 * Turns request strings into typed SPL parameter values. Each constant overrides convert with a
 * Hutool conversion to its own Java type: String, Number, java.sql.Date, Time or Timestamp.
 */
package com.lannovik.dmp.enums;

import cn.hutool.core.convert.Convert;

import com.lannovik.dmp.NotProguard;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * 集算器(SPL)参数的数据类型, 名称小写即SPL中的转换函数; 名称都在SQLParamDataTypeEnum中, 同一个存储值两者都能读
 */
@NotProguard
public enum SPLParamDataTypeEnum {
    STRING("字符串") {
        @Override
        public String convert(String str) {
            return str;
        }
    },
    NUMBER("数值") {
        @Override
        public Number convert(String str) {
            // Hutool parses the text into a Number; "12.5" gives the numeric value 12.5.
            return Convert.toNumber(str);
        }
    },
    DATE("日期") {
        @Override
        public java.sql.Date convert(String str) {
            return Convert.convert(java.sql.Date.class, str);
        }
    },
    TIME("时间") {
        @Override
        public Time convert(String str) {
            // 只取时刻, 不带日期
            LocalDateTime dateTime = Convert.toLocalDateTime(str);
            // A null result from Hutool is passed on rather than calling toLocalTime. Otherwise
            // the date part is dropped, so only the hour, minute and second reach the Time.
            return dateTime == null ? null : Time.valueOf(dateTime.toLocalTime());
        }
    },
    DATETIME("日期时间") {
        @Override
        public Timestamp convert(String str) {
            // Timestamp keeps both date and time, unlike DATE, which goes through java.sql.Date.
            return Convert.convert(Timestamp.class, str);
        }
    };

    private final String label;

    SPLParamDataTypeEnum(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * 把请求中的字符串转换为这种类型的值, null仍为null
     */
    public abstract Object convert(String str);
}

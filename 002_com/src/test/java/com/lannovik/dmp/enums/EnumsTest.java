/*
 * Checks the project's enums through their public methods. It covers how request text becomes
 * typed values for SPL parameters, which SPL expression each calculator builds from its argument
 * names, and how database types are found by numeric code.
 */
package com.lannovik.dmp.enums;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class EnumsTest {

    @Test
    void splParamTypesConvertRequestText() {
        // STRING returns the text unchanged, so the surrounding spaces are kept rather than
        // trimmed.
        assertThat(SPLParamDataTypeEnum.STRING.convert(" a ")).isEqualTo(" a ");
        assertThat(SPLParamDataTypeEnum.NUMBER.convert("12.50")).isEqualTo(new BigDecimal("12.50"));
        assertThat(SPLParamDataTypeEnum.DATE.convert("2024-03-05")).isEqualTo(Date.valueOf("2024-03-05"));
        assertThat(SPLParamDataTypeEnum.TIME.convert("12:30:05")).isEqualTo(Time.valueOf("12:30:05"));
        assertThat(SPLParamDataTypeEnum.DATETIME.convert("2024-03-05 12:30:05")).isEqualTo(Timestamp.valueOf("2024-03-05 12:30:05"));
        // Every constant must turn null into null, and must have a SQL parameter constant of the
        // same name and label; a constant added to only one enum makes valueOf throw here.
        for (SPLParamDataTypeEnum type : SPLParamDataTypeEnum.values()) {
            assertThat(type.convert(null)).isNull();
            // the same stored name is read by the SQL parameter types
            assertThat(SQLParamDataTypeEnum.valueOf(type.name()).getLabel()).isEqualTo(type.getLabel());
        }
        // Text that does not parse as a date fails with a runtime exception instead of giving
        // null.
        assertThatThrownBy(() -> SPLParamDataTypeEnum.DATE.convert("soon")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void calculatorsGiveSplExpressions() {
        String[][] expected = {
                {"ADD", "(a+b)"}, {"SUBTRACT", "(a-b)"}, {"MULTIPLY", "(a*b)"}, {"DIVIDE", "(a/b)"}, {"MOD", "(a%b)"},
                {"ABS", "abs(a)"}, {"POWER", "power(a,b)"}, {"MAX", "max(a,b)"}, {"MIN", "min(a,b)"},
                {"CONCAT", "concat(a,b)"}, {"SUBSTRING", "mid(a,b,c)"}, {"REPLACE", "replace(a,b,c)"},
                {"UPPER", "upper(a)"}, {"LOWER", "lower(a)"}, {"TRIM", "trim(a)"}, {"LENGTH", "len(a)"},
                {"IF", "if(a,b,c)"}, {"ADD_DAYS", "elapse(a,b)"}, {"DAYS_BETWEEN", "interval(a,b)"}};
        // The size check keeps the table complete: a new calculator constant fails this test until
        // its expected expression is added below.
        assertThat(CalculatorEnum.values()).hasSize(expected.length);
        for (String[] pair : expected) {
            // Each calculator gets the same three names and unary ones ignore the extras, so ABS
            // gives abs(a) and IF uses all three.
            assertThat(CalculatorEnum.valueOf(pair[0]).convert("a", "b", "c")).isEqualTo(pair[1]);
        }
    }

    @Test
    void databaseTypesByTheirCodes() {
        assertThat(DataBaseTypeEnum.fromCode(15)).isEqualTo(DataBaseTypeEnum.POSTGRES);
        assertThat(DataBaseTypeEnum.fromCode(10)).isEqualTo(DataBaseTypeEnum.MYSQL);
        assertThat(DataBaseTypeEnum.fromCode(101)).isEqualTo(DataBaseTypeEnum.ESSBASE);
        // A code with no matching constant gives UNKNOWN rather than null or an exception.
        assertThat(DataBaseTypeEnum.fromCode(18)).isEqualTo(DataBaseTypeEnum.UNKNOWN);
        assertThat(DataBaseTypeEnum.POSTGRES.isHasPlugin()).isTrue();
        assertThat(DataBaseTypeEnum.MYSQL.isHasPlugin()).isFalse();
    }
}

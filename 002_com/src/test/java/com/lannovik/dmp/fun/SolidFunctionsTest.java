/*
 * Tests the ID-number, random-data, region and encryption functions, mostly through
 * SolidFunctionsExample.calculate, so each call goes through the same parsing of name, option and
 * parameters. Randomly generated numbers are checked against a check character computed here
 * independently, and against the sex digit.
 */
package com.lannovik.dmp.fun;

import static com.lannovik.dmp.fun.SolidFunctionsExample.calculate;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.quatafen.common.RQException;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class SolidFunctionsTest {

    /** GB 11643: the 18th character from the weighted sum of the first 17 digits. */
    private static char checkDigit(String idCardNo) {
        // Worked example: for 11010519491231002X the weighted sum of the first 17 digits is 167,
        // and 167 % 11 = 2 picks 'X', which matches its last character.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Each character is turned into a digit by subtracting '0', so the first 17 characters
            // must be decimal digits.
            sum += (idCardNo.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11);
    }

    @Test
    void exampleCallsEachFunction() {
        assertThat(calculate("getBirthdayByIDCardNo(11010519491231002X)")).isEqualTo(Date.valueOf("1949-12-31"));
        assertThat(calculate("getSexByIDCardNo(11010519491231002X)")).isEqualTo("女");
        assertThat(calculate("getRegionNameByIDCardNo(440305199003071234)")).isEqualTo("广东省");
        // The parameters are region prefix, earliest and latest birth date, and sex; the result
        // must keep the prefix, have 18 characters and carry a birth date within the range at
        // positions 6 to 13.
        String idCardNo = (String) calculate("randomIDCardNo(4403,19900101,19991231,男)");
        assertThat(idCardNo).startsWith("4403").hasSize(18);
        assertThat(idCardNo.substring(6, 14)).isBetween("19900101", "19991231");
        // A random name has two or three characters.
        assertThat(calculate("randomFullName(女)")).asString().hasSizeBetween(2, 3);
        String secret = (String) calculate("encrypt(今天下雨,0123456789abcdef)");
        assertThat(calculate("encrypt@d(" + secret + ",0123456789abcdef)")).isEqualTo("今天下雨");

        // A 17-character number is rejected with RQException, and the message carries the function
        // name.
        assertThatThrownBy(() -> calculate("getSexByIDCardNo(11010519491231002)"))
                .isInstanceOf(RQException.class).hasMessage("getSexByIDCardNo参数类型错误");
        // With only the text and no key, encrypt is rejected.
        assertThatThrownBy(() -> calculate("encrypt(only the text)"))
                .isInstanceOf(RQException.class).hasMessage("encrypt参数无效");
    }

    @Test
    void randomIdCardNumbersCarryCheckAndSexDigits() {
        RandomInfo randomInfo = new RandomInfo();
        // Twenty rounds, because each call draws new random digits.
        for (int i = 0; i < 20; i++) {
            // Null bounds are accepted for the birth date, so only the prefix and sex are fixed
            // here.
            String male = randomInfo.randIDCardNo("110105", null, null, "男");
            // Equal bounds fix the birth date, so 20000229 must appear in the number.
            String female = randomInfo.randIDCardNo("44", LocalDate.of(2000, 2, 29), LocalDate.of(2000, 2, 29), "女");
            assertThat(male.charAt(17)).isEqualTo(checkDigit(male));
            assertThat(female.charAt(17)).isEqualTo(checkDigit(female));
            assertThat(male).startsWith("110105");
            assertThat(female).startsWith("44").contains("20000229");
            // The 17th character carries the sex, odd for 男 and even for 女, and getSexByIDCardNo
            // reads the same digit back.
            assertThat((male.charAt(16) - '0') % 2).isEqualTo(1);
            assertThat((female.charAt(16) - '0') % 2).isZero();
            assertThat(calculate("getSexByIDCardNo(" + female + ")")).isEqualTo("女");
        }
    }

    @Test
    void regionNameByLevelAndFullPath() {
        // Option c gives the city level and d the district level; adding f puts the higher levels
        // in front.
        assertThat(calculate("getRegionNameByIDCardNo@c(440305199003071234)")).isEqualTo("深圳市");
        assertThat(calculate("getRegionNameByIDCardNo@d(440305199003071234)")).isEqualTo("南山区");
        assertThat(calculate("getRegionNameByIDCardNo@fc(440305199003071234)")).isEqualTo("广东省深圳市");
        assertThat(calculate("getRegionNameByIDCardNo@fd(440305199003071234)")).isEqualTo("广东省深圳市南山区");
        // a municipality's name is not repeated for its city level
        assertThat(calculate("getRegionNameByIDCardNo@fd(11010519491231002X)")).isEqualTo("北京市朝阳区");
        // a city without districts, and a code not in the table that falls back to its city
        assertThat(calculate("getRegionNameByIDCardNo@fd(441900199003071234)")).isEqualTo("广东省东莞市");
        assertThat(calculate("getRegionNameByIDCardNo@fc(440399199003071234)")).isEqualTo("广东省深圳市");
    }

    @Test
    void encryptRoundTripWithAnotherAlgorithm() {
        // Option e asks for encryption explicitly, and a third parameter picks the algorithm; here
        // DES takes an 8-character key.
        String secret = (String) calculate("encrypt@e(abc,12345678,DES)");
        // The ciphertext is lowercase hex and differs from the default algorithm's output.
        assertThat(secret).matches("[0-9a-f]+").isNotEqualTo(calculate("encrypt(abc,12345678abcdefgh)"));
        assertThat(calculate("encrypt@d(" + secret + ",12345678,DES)")).isEqualTo("abc");
        // a name that is no algorithm's constant falls back to AES
        assertThat(calculate("encrypt(abc,0123456789abcdef,aes)")).isEqualTo(calculate("encrypt(abc,0123456789abcdef)"));
    }
}

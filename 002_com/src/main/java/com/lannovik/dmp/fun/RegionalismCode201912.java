/*
 * Loads a table of six-digit Chinese administrative region codes once per class, copies it into
 * each instance as RegionalismCodeInfo rows, and answers lookups against it. readEntries turns the
 * CSV resource into rows, and the constructor wraps them. getRandomRegionalismCode picks a code
 * under an optional two- or four-digit prefix, and getRegionName resolves names through
 * getRegionalismCodeInfo. Every lookup is a linear scan of the per-instance list, and a code
 * missing from the table still resolves, with empty names for the levels that could not be
 * matched.
 */
package com.lannovik.dmp.fun;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

public class RegionalismCode201912 {

    //中华人民共和国行政区划：省市区  省市三级代码表，根据201912民政部行政区划
    private List<RegionalismCodeInfo> list = new ArrayList<>();

    /**
     * 代码表的条目(省代码, 省名, 市代码, 市名, 区县代码, 区县名, 代码), 只读取一次
     */
    private static final List<String[]> ENTRIES = readEntries();

    public RegionalismCode201912() {
        for (String[] entry : ENTRIES) {
            // Column order must match readEntries: province code, province name, city code, city
            // name, district code, district name, full code.
            list.add(new RegionalismCodeInfo(entry[0], entry[1], entry[2], entry[3], entry[4], entry[5], entry[6]));
        }
    }

    /**
     * Reads the code table beside this class (one "code,name" line per province, city and
     * district). Each code with no lower-level code under it becomes one entry, most of them
     * districts; a level the code lacks takes the name of the level above, so 110101 is
     * 北京市/北京市/东城区 and 441900 is 广东省/东莞市/东莞市.
     */
    private static List<String[]> readEntries() {
        List<String> lines = IoUtil.readUtf8Lines(RegionalismCode201912.class.getResourceAsStream("RegionalismCode201912.csv"), new ArrayList<>());
        Map<String, String> names = new LinkedHashMap<>();
        HashSet<String> parents = new HashSet<>();
        // The first line is skipped as a header; every later line must start with a code of at
        // least four characters, or substring throws.
        for (String line : lines.subList(1, lines.size())) {
            String[] columns = line.split(",");
            String code = columns[0];
            names.put(code, columns[1]);
            // Marks the province code (first two digits plus 0000) and the city code (first four
            // plus 00) as having children; the equality check keeps a province or city line from
            // marking itself, so 110000 marks nothing while 110101 marks both 110000 and 110100.
            for (String parent : new String[]{code.substring(0, 2) + "0000", code.substring(0, 4) + "00"}) {
                if (!parent.equals(code)) {
                    parents.add(parent);
                }
            }
        }
        List<String[]> entries = new ArrayList<>();
        // LinkedHashMap keeps file order, so entries come out in the order the CSV lists them, and
        // a repeated code keeps only its last name.
        names.forEach((code, name) -> {
            if (!parents.contains(code)) {
                String provincialName = names.get(code.substring(0, 2) + "0000");
                String cityName = names.getOrDefault(code.substring(0, 4) + "00", provincialName);
                entries.add(new String[]{code.substring(0, 2), provincialName, code.substring(2, 4), cityName,
                        code.substring(4), name, code});
            }
        });
        return entries;
    }

    public String getRandomRegionalismCode(String prefix) {
        Random random = new Random();

        // A blank prefix gives a uniform pick over every entry.
        if (StrUtil.isBlank(prefix)) {
            int randomNumber = random.nextInt(list.size());
            return list.get(randomNumber).getRegionalismCode();
        }

        if (prefix.length() == 2) {
            // Two characters match the province code, ignoring case; a prefix with no entries
            // leaves subList empty, and nextInt(0) then throws IllegalArgumentException.
            List<RegionalismCodeInfo> subList = list.stream().filter(obj -> obj.getProvincialCode().equalsIgnoreCase(prefix)).collect(Collectors.toList());
            int randomNumber = random.nextInt(subList.size());
            return subList.get(randomNumber).getRegionalismCode();
        }

        if (prefix.length() == 4) {
            // Four characters match province plus city code, so 4419 selects only the 441900
            // entry.
            List<RegionalismCodeInfo> subList = list.stream().filter(obj -> (obj.getProvincialCode() + obj.getCityCode()).equalsIgnoreCase(prefix)).collect(Collectors.toList());
            int randomNumber = random.nextInt(subList.size());
            return subList.get(randomNumber).getRegionalismCode();
        }

        if (prefix.length() == 6) {
            // A full six-character prefix comes back as given, without being checked against the
            // table.
            return prefix;
        }

        // Any other length, such as 3 or 5, ignores the prefix and picks from the whole table.
        int randomNumber = random.nextInt(list.size());
        return list.get(randomNumber).getRegionalismCode();
    }

    /**
     * @param regionCode   six-digit region code
     * @param regionLevel  one of provincial - city - district
     * @param fullPath     whether to join the names from the province down to the given level
     * @return the region name, or an empty string when the code is not valid
     */
    public String getRegionName(String regionCode, String regionLevel, boolean fullPath) {

        String result = "";
        // Only a blank code or one not six characters long yields null here, since
        // getRegionalismCodeInfo builds a partial record for any other code.
        RegionalismCodeInfo regionalismCodeInfo = getRegionalismCodeInfo(regionCode);
        if (regionalismCodeInfo == null) {
            return "";
        }
        String provincialName = regionalismCodeInfo.getProvincialName();
        String cityName = regionalismCodeInfo.getCityName();
        String districtName = regionalismCodeInfo.getDistrictName();
        if ("provincial".equalsIgnoreCase(regionLevel)) {
            result = provincialName;
        } else {
            // The full path skips a name equal to one already added, so 110101 at district level
            // gives 北京市东城区 and 441900 gives 广东省东莞市; any level other than provincial or district
            // stops after the city.
            if (fullPath) {
                List<String> list = new ArrayList<>();
                list.add(provincialName);
                if (!list.contains(cityName)) {
                    list.add(cityName);
                }
                if (!list.contains(districtName) && "district".equalsIgnoreCase(regionLevel)) {
                    list.add(districtName);
                }
                result = list.stream().collect(Collectors.joining(""));
            } else {
                if ("provincial".equalsIgnoreCase(regionLevel)) {
                    result = provincialName;
                } else if ("city".equalsIgnoreCase(regionLevel)) {
                    result = cityName;
                } else {
                    // Any level other than provincial or city, including null, returns the
                    // district name.
                    result = districtName;
                }
            }
        }
        return result;
    }

    public RegionalismCodeInfo getRegionalismCodeInfo(String regionalismCode) {
        if (StrUtil.isBlank(regionalismCode) || (regionalismCode.length() != 6)) {
            return null;
        }

        // Exact match over the whole list; if a code appears twice, the first in file order wins.
        List<RegionalismCodeInfo> subList = list.stream().filter(obj -> obj.getRegionalismCode().equalsIgnoreCase(regionalismCode)).collect(Collectors.toList());
        if (subList.size() > 0) {
            return subList.get(0);
        } else {

            // no exact match: fall back to the city, then to the province
            subList = list.stream().filter(obj -> (obj.getProvincialCode() + obj.getCityCode()).equalsIgnoreCase(regionalismCode.substring(0, 4))).collect(Collectors.toList());
            if (subList.size() > 0) {
                RegionalismCodeInfo info = subList.get(0);
                // Keeps the matched city's province and city names but takes the caller's district
                // digits with an empty district name; for example, a code starting 1101 that is
                // absent from the table gets 北京市, 北京市 and an empty district.
                return new RegionalismCodeInfo(
                        info.getProvincialCode(), info.getProvincialName(),
                        info.getCityCode(), info.getCityName(),
                        regionalismCode.substring(4), "",
                        regionalismCode);
            } else {
                subList = list.stream().filter(obj -> obj.getProvincialCode().equalsIgnoreCase(regionalismCode.substring(0, 2))).collect(Collectors.toList());
                if (subList.size() > 0) {
                    RegionalismCodeInfo info = subList.get(0);
                    return new RegionalismCodeInfo(
                            info.getProvincialCode(), info.getProvincialName(),
                            regionalismCode.substring(2, 4), "",
                            regionalismCode.substring(4), "",
                            regionalismCode);
                } else {
                    // When no province matches either, every name is empty and only the digits are
                    // split out.
                    return new RegionalismCodeInfo(
                            regionalismCode.substring(0, 2), "",
                            regionalismCode.substring(2, 4), "",
                            regionalismCode.substring(4), "",
                            regionalismCode);
                }
            }
        }

    }

    @Data
    public class RegionalismCodeInfo {
        private String provincialCode;
        private String provincialName;
        private String cityCode;
        private String cityName;
        private String districtCode;
        private String districtName;
        /**
         * The full six-digit code; the three shorter codes are its first two, middle two and last
         * two digits.
         */
        private String regionalismCode;

        public RegionalismCodeInfo(String provincialCode, String provincialName, String cityCode, String cityName,
                                   String districtCode, String districtName, String regionalismCode) {
            this.provincialCode = provincialCode;
            this.provincialName = provincialName;
            this.cityCode = cityCode;
            this.cityName = cityName;
            this.districtCode = districtCode;
            this.districtName = districtName;
            this.regionalismCode = regionalismCode;
        }
    }

    public static void main(String[] args) {
        RegionalismCode201912 regionalismCode201912 = new RegionalismCode201912();
        // Prints only the district name of 110107, since fullPath is false.
        String city = regionalismCode201912.getRegionName("110107", "district", false);
        System.out.println(city);
    }

}

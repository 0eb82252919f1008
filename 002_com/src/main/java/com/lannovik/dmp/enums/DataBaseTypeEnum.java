/*
 * Maps the numeric type code stored in a data source configuration to a database kind and records
 * which kinds have a SchemaCrawler plugin.
 */
package com.lannovik.dmp.enums;

import com.lannovik.dmp.NotProguard;

/**
 * 数据库类型, 编号即数据源配置中type字段的值
 */
@NotProguard
public enum DataBaseTypeEnum {
    UNKNOWN(0, false),
    ORACLE(1, false),
    SQLSVR(2, false),
    SYBASE(3, false),
    SQLANY(4, false),
    INFMIX(5, false),
    FOXPRO(6, false),
    ACCESS(7, false),
    FOXBAS(8, false),
    DB2(9, false),
    MYSQL(10, false),
    KINGBASE(11, false),
    DERBY(12, false),
    HSQL(13, false),
    TERADATA(14, false),
    /**
     * The only entry with hasPlugin set to true.
     */
    POSTGRES(15, true),
    DATALOGIC(16, false),
    IMPALA(17, false),
    /**
     * Codes are not contiguous: 18, 19 and 21 to 100 belong to no entry and so resolve to UNKNOWN.
     */
    DBONE(20, false),
    ESSBASE(101, false);

    private final int code;

    /**
     * SchemaCrawler是否有这种数据库的插件
     */
    private final boolean hasPlugin;

    DataBaseTypeEnum(int code, boolean hasPlugin) {
        this.code = code;
        this.hasPlugin = hasPlugin;
    }

    public boolean isHasPlugin() {
        return hasPlugin;
    }

    /**
     * 编号对应的类型, 没有列出的编号为UNKNOWN
     */
    public static DataBaseTypeEnum fromCode(int code) {
        // Linear scan of all entries; fromCode(15) returns POSTGRES, while fromCode(18) or a
        // negative code returns UNKNOWN, never null.
        for (DataBaseTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

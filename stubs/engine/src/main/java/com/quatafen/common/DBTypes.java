/*
 * Stand-in for the outside script engine (its database type codes): not the engine.
 */
package com.quatafen.common;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DBTypes {
    public static final int UNKNOWN = 0;

    private static final Map<String, Integer> TYPES = new LinkedHashMap<>();

    static {
        String[] names = {"UNKNOWN", "ORACLE", "SQLSVR", "SYBASE", "SQLANY", "INFMIX", "FOXPRO", "ACCESS", "FOXBAS",
                "DB2", "MYSQL", "KINGBASE", "DERBY", "HSQL", "TERADATA", "POSTGRES", "DATALOGIC", "IMPALA"};
        for (int i = 0; i < names.length; i++) {
            TYPES.put(names[i], i);
        }
        TYPES.put("DBONE", 20);
        TYPES.put("ESSBASE", 101);
    }

    /**
     * The type code for a type's name (any case) or for its code as text; UNKNOWN for anything
     * else.
     */
    public static int getDBType(String type) {
        if (type == null) {
            return UNKNOWN;
        }
        String key = type.trim().toUpperCase(Locale.ROOT);
        if (TYPES.containsKey(key)) {
            return TYPES.get(key);
        }
        return TYPES.containsValue(parse(key)) ? parse(key) : UNKNOWN;
    }

    private static Integer parse(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

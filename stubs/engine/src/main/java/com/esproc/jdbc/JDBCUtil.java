/*
 * Stand-in for the outside script engine (its JDBC helper): not the engine. It reads no script,
 * so no script declares parameters.
 */
package com.esproc.jdbc;

import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;

public class JDBCUtil {

    /**
     * The parameters a script declares, as a one-row table whose PARAM_LIST is a ParamList, or null
     * where none are declared.
     */
    public static Sequence getSplParams(String splName) {
        Sequence table = new Sequence();
        table.add(new Record(new String[]{"NAME", "PARAM_LIST"}, splName, null));
        return table;
    }
}

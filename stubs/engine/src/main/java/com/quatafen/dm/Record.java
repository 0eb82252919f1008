/*
 * Stand-in for the outside script engine (a record): not the engine.
 */
package com.quatafen.dm;

import com.quatafen.common.RQException;

public class Record {
    private final String[] fieldNames;
    private final Object[] values;

    public Record(String[] fieldNames, Object... values) {
        this.fieldNames = fieldNames;
        this.values = values;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public Object getFieldValue(int index) {
        return values[index];
    }

    public Object getFieldValue(String fieldName) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(fieldName)) {
                return values[i];
            }
        }
        throw new RQException(fieldName + ": unknown field");
    }
}

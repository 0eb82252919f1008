/*
 * Stand-in for the outside script engine (value conversions): not the engine.
 */
package com.quatafen.util;

import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Variant {

    /**
     * A value as JSON text: a record as an object of its fields, a sequence as an array, a date
     * as "yyyy-MM-dd HH:mm:ss", numbers and booleans bare, null as null, anything else as a
     * string.
     */
    public static String toExportString(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Record) {
            Record record = (Record) value;
            String[] names = record.getFieldNames();
            sb.append('{');
            for (int i = 0; i < names.length; i++) {
                sb.append(i == 0 ? "" : ",");
                write(sb, names[i]);
                sb.append(':');
                write(sb, record.getFieldValue(i));
            }
            sb.append('}');
        } else if (value instanceof Sequence) {
            Sequence sequence = (Sequence) value;
            sb.append('[');
            for (int i = 1; i <= sequence.length(); i++) {
                sb.append(i == 1 ? "" : ",");
                write(sb, sequence.get(i));
            }
            sb.append(']');
        } else if (value instanceof Date) {
            write(sb, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}

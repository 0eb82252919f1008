/*
 * Stand-in for the outside script engine (a script parameter): not the engine.
 */
package com.quatafen.dm;

public class Param {
    private final String name;
    private final String remark;
    private final Object value;

    public Param(String name, String remark, Object value) {
        this.name = name;
        this.remark = remark;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Object getValue() {
        return value;
    }
}

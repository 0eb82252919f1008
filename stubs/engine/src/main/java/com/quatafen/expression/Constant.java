/*
 * Stand-in for the outside script engine (a constant in an expression): not the engine.
 */
package com.quatafen.expression;

import com.quatafen.dm.Context;

public class Constant extends Node {
    private final Object value;

    public Constant(Object value) {
        this.value = value;
    }

    @Override
    public Object calculate(Context ctx) {
        return value;
    }
}

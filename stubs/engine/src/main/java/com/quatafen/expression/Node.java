/*
 * Stand-in for the outside script engine (a node of an expression): not the engine.
 */
package com.quatafen.expression;

import com.quatafen.dm.Context;

public abstract class Node {

    public Node optimize(Context ctx) {
        return this;
    }

    public abstract Object calculate(Context ctx);
}

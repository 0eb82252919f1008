/*
 * Stand-in for the outside script engine (the parameters of a function call): not the engine.
 * A Normal parameter is one expression; a Comma parameter holds the parts between commas, where
 * an empty part is null.
 */
package com.quatafen.expression;

import com.quatafen.dm.Context;

public class IParam {
    public static final char Normal = 0;
    public static final char Comma = ',';

    private final char type;
    private Node leaf;
    private final IParam[] subs;

    public IParam(Node leaf) {
        this.type = Normal;
        this.leaf = leaf;
        this.subs = new IParam[0];
    }

    public IParam(IParam... subs) {
        this.type = Comma;
        this.subs = subs;
    }

    public char getType() {
        return type;
    }

    public Node getLeafExpression() {
        return leaf;
    }

    public int getSubSize() {
        return subs.length;
    }

    /** The i-th part (from 0), or null where it is empty or out of range. */
    public IParam getSub(int i) {
        return i >= 0 && i < subs.length ? subs[i] : null;
    }

    public void optimize(Context ctx) {
        if (leaf != null) {
            leaf = leaf.optimize(ctx);
        }
        for (IParam sub : subs) {
            if (sub != null) {
                sub.optimize(ctx);
            }
        }
    }
}

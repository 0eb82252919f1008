/*
 * Stand-in for the outside script engine (a script's parameter list): not the engine.
 */
package com.quatafen.dm;

import java.util.ArrayList;
import java.util.List;

public class ParamList {
    private final List<Param> params = new ArrayList<>();

    public int count() {
        return params.size();
    }

    public Param get(int i) {
        return params.get(i);
    }
}

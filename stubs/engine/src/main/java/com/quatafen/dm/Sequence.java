/*
 * Stand-in for the outside script engine (a sequence, or a table of records): not the engine.
 * Positions count from 1.
 */
package com.quatafen.dm;

import java.util.ArrayList;
import java.util.List;

public class Sequence {
    private final List<Object> members = new ArrayList<>();

    public void add(Object member) {
        members.add(member);
    }

    public int length() {
        return members.size();
    }

    public Object get(int seq) {
        return members.get(seq - 1);
    }

    public Record getRecord(int seq) {
        return (Record) get(seq);
    }
}

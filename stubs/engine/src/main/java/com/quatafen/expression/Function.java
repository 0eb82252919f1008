/*
 * Stand-in for the outside script engine (the base of a function that a plug-in adds): not the
 * engine. The host sets the name the function was called by, its option (the letters after @)
 * and its parameters, then calls calculate.
 */
package com.quatafen.expression;

public abstract class Function extends Node {
    protected String functionName;
    protected String option;
    protected IParam param;

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setParam(IParam param) {
        this.param = param;
    }
}

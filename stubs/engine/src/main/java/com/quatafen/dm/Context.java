/*
 * Stand-in for the outside script engine (the context a calculation runs in): not the engine.
 * It holds nothing; the leaves of the stand-in's expressions are constants.
 */
package com.quatafen.dm;

public class Context {
}

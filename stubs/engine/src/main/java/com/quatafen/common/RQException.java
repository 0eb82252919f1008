/*
 * Stand-in for the outside script engine (its unchecked error): not the engine.
 */
package com.quatafen.common;

public class RQException extends RuntimeException {

    public RQException(String message) {
        super(message);
    }
}

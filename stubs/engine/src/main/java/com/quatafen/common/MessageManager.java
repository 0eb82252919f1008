/*
 * Stand-in for the outside script engine (its message texts): not the engine.
 */
package com.quatafen.common;

import java.util.Map;

public class MessageManager {
    private final Map<String, String> messages;

    public MessageManager(Map<String, String> messages) {
        this.messages = messages;
    }

    /** The text for a key; an unknown key is returned as it is. */
    public String getMessage(String key) {
        return messages.getOrDefault(key, key);
    }
}

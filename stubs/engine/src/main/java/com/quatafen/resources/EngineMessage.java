/*
 * Stand-in for the outside script engine (the texts of its calculation errors): not the engine.
 */
package com.quatafen.resources;

import com.quatafen.common.MessageManager;

import java.util.Map;

public class EngineMessage {
    private static final MessageManager MESSAGES = new MessageManager(Map.of(
            "Expression.unknownFunction", ":未知的函数",
            "function.paramTypeError", "参数类型错误",
            "function.invalidParam", "参数无效"));

    public static MessageManager get() {
        return MESSAGES;
    }
}

/*
 * Contract that file-based Groovy scripts implement to receive the parameter map.
 */
package com.lannovik.dmp.executor;

import java.util.Map;

public interface IProcessor {
    Object process(Map<String, Object> param);
}

/*
 * Stand-in for the outside script engine (its environment): not the engine. It keeps the
 * registry of database session factories by name.
 */
package com.quatafen.dm;

import com.quatafen.common.ISessionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class Env {
    private static final Logger log = Logger.getLogger(Env.class.getName());
    private static final Map<String, ISessionFactory> DB_SESSION_FACTORIES = new ConcurrentHashMap<>();

    public static void setDBSessionFactory(String name, ISessionFactory factory) {
        DB_SESSION_FACTORIES.put(name, factory);
        log.info("engine: session factory [" + name + "] registered");
    }

    public static void deleteDBSessionFactory(String name) {
        if (DB_SESSION_FACTORIES.remove(name) != null) {
            log.info("engine: session factory [" + name + "] removed");
        }
    }
}

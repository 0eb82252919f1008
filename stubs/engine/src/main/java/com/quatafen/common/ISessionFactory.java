/*
 * Stand-in for the outside script engine (a database session factory): not the engine.
 */
package com.quatafen.common;

import java.sql.Connection;
import java.sql.SQLException;

public interface ISessionFactory {

    /** A connection for a session on the database. */
    Connection getConnection() throws SQLException;
}

/*
 * Stand-in for the outside script engine (its JDBC driver): not the engine. It accepts
 * statements and "call name(?,...)" on jdbc:esproc:local:// and runs no script, so there is no
 * result set and no more results.
 */
package com.esproc.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class InternalDriver implements Driver {

    static final String URL_PREFIX = "jdbc:esproc:local://";

    private static final Pattern CALL = Pattern.compile("(?i)\\s*call\\s+[^\\s(]+\\s*\\(\\s*(\\?(\\s*,\\s*\\?)*)?\\s*\\)\\s*");

    static {
        try {
            DriverManager.registerDriver(new InternalDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) {
        if (!acceptsURL(url)) {
            return null;
        }
        return (Connection) proxy(Connection.class, new Handler("connection") {
            @Override
            Object call(Method method, Object[] args) throws SQLException {
                switch (method.getName()) {
                    case "createStatement":
                        return proxy(Statement.class, new Handler("statement"));
                    case "prepareCall":
                        String sql = (String) args[0];
                        if (sql == null || !CALL.matcher(sql).matches()) {
                            throw new SQLException("Not a call of the form call name(?,...): " + sql);
                        }
                        return proxy(CallableStatement.class, new Handler(sql));
                    default:
                        return super.call(method, args);
                }
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static Object proxy(Class<?> type, Handler handler) {
        return Proxy.newProxyInstance(InternalDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Connection and statements: what the server calls, and closing. */
    private static class Handler implements InvocationHandler {
        private final String name;
        private final Map<String, Object> params = new LinkedHashMap<>();
        private boolean closed;

        Handler(String name) {
            this.name = name;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "toString":
                    return "esproc-stand-in " + name + (params.isEmpty() ? "" : " " + params);
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "close":
                    closed = true;
                    return null;
                case "isClosed":
                    return closed;
                default:
                    if (closed) {
                        throw new SQLException(name + " is closed");
                    }
                    return call(method, args);
            }
        }

        Object call(Method method, Object[] args) throws SQLException {
            switch (method.getName()) {
                case "setObject":
                    params.put(String.valueOf(args[0]), args[1]);
                    return null;
                // executeQuery gives null here, whereas the JDBC contract for
                // Statement.executeQuery says it never returns null, so code that reads the
                // returned ResultSet without a null check fails against this class.
                case "executeQuery":
                case "getResultSet":
                    // no script runs: no result set
                    return null;
                case "execute":
                case "getMoreResults":
                    return false;
                case "getUpdateCount":
                    return -1;
                default:
                    throw new SQLFeatureNotSupportedException(method.getName() + " is not in the stand-in");
            }
        }
    }
}

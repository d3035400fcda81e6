/*
 * Stand-in for the ClickHouse server and its JDBC driver, for tests and the example only: no
 * ClickHouse server can be had here. Each jdbc:clickhouse: URL gets one embedded in-memory DuckDB
 * database, kept for the life of the JVM, and each connect a new connection to it. The few
 * ClickHouse forms that this project's SQL uses are rewritten for DuckDB; all answers are DuckDB's.
 */
package com.clickhouse.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.duckdb.DuckDBConnection;

public class ClickHouseDriver implements Driver {
    private static final Map<String, DuckDBConnection> DATABASES = new HashMap<>();

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        DuckDBConnection database;
        synchronized (DATABASES) {
            database = DATABASES.get(url);
            if (database == null) {
                database = (DuckDBConnection) DriverManager.getConnection("jdbc:duckdb:");
                DATABASES.put(url, database);
            }
        }
        return wrap(database.duplicate(), Connection.class);
    }

    /** ClickHouse SQL as DuckDB reads it. */
    static String rewrite(String sql) {
        // Dropping Nullable means every column here can hold NULL, whereas ClickHouse stores NULL
        // only in Nullable columns. Everything from ENGINE= to the end of the statement is
        // removed, so the engine and any clauses after it take no effect here, unlike on a
        // ClickHouse server.
        return sql.replace("* EXCEPT(", "* EXCLUDE(")
                .replaceAll("Nullable\\((\\w+)\\)", "$1")
                .replaceAll("(?is)\\s*ENGINE\\s*=.*", "");
    }

    /** Rewrites the SQL handed to prepare* and execute* calls, and wraps the statements made. */
    private static <T> T wrap(T target, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (args != null && args[0] instanceof String && (name.startsWith("prepare") || name.startsWith("execute"))) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return method.getReturnType() == Statement.class ? wrap((Statement) result, Statement.class) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:clickhouse:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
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
    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}

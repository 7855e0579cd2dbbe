/*
 * Adapts one named entry of DbConnectionCache to the DataSource interface: each getConnection call
 * looks up the name set beforehand and returns that entry's connection. A failed lookup becomes an
 * SQLException that keeps the original cause.
 */
package com.fenlefen.common.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The connections of a configured Database Connection (DbConnectionCache) as a DataSource: OpenJPA
 * makes it from openjpa.ConnectionDriverName and sets ConnectionName from openjpa.ConnectionProperties.
 */
public class JDBCDataSource implements DataSource {

    private String connectionName;

    /**
     * getConnection passes this name to the lookup as it stands, so it must be set before any
     * connection is requested.
     */
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public Connection getConnection() throws SQLException {
        try {
            return DbConnectionCache.getConnection(connectionName).getConnection();
        } catch (com.fenlefen.es.EntityStoreException e) {
            throw new SQLException("No database connection named " + connectionName, e);
        }
    }

    /**
     * The username and password are not used, so the result is the same as from the no-argument
     * call.
     */
    public Connection getConnection(String username, String password) throws SQLException {
        return getConnection();
    }

    /**
     * Logging, login timeout and unwrapping are not supported: there is no log writer, the setters
     * do nothing, the timeout reads 0 and unwrap always throws.
     */
    public PrintWriter getLogWriter() { return null; }
    public void setLogWriter(PrintWriter out) { }
    public void setLoginTimeout(int seconds) { }
    public int getLoginTimeout() { return 0; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("not a wrapper"); }
    public boolean isWrapperFor(Class<?> iface) { return false; }
}

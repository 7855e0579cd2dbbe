/*
 * Holds the four settings of a database connection as public final fields, set once by the
 * constructor and not changed after.
 */
package com.fenlefen.common.db;

/**
 * The settings of a database connection.
 */
public class DBConnectionParams
{
    public final String driver;
    public final String url;
    public final String username;
    public final String password;

    public DBConnectionParams(String driver, String url, String username, String password)
    {
        this.driver = driver;
        this.url = url;
        this.username = username;
        this.password = password;
    }
}

/*
 * Picks a TimezoneSpecifier by JDBC driver name, which comes either from connection parameters or
 * from a DbConnection. Only the default driver gets a MySQL specifier. Every other driver, Oracle
 * and SQL Server included, gets null, so callers must check for null before use.
 */
package com.fenlefen.common.db.timezone;

import com.fenlefen.common.db.DBConnectionParams;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;

import java.sql.SQLException;

public class TimezoneSpecifierFactory
{
    public static TimezoneSpecifier createTimezoneSpecifier(DBConnectionParams dbConnParams) throws SQLException
    {
        return createTimezoneSpecifier(dbConnParams.driver);
    }

    public static TimezoneSpecifier createTimezoneSpecifier(DbConnection dbConn) throws SQLException
    {
        return createTimezoneSpecifier(dbConn.getJdbcDriver());
    }

    private static TimezoneSpecifier createTimezoneSpecifier(String driver) throws SQLException
    {
        if (DbUtility.isDefaultDriver(driver))
        {
            return new MySQLTimezoneSpecifier();
        }
        else if (DbUtility.isOracleDriver(driver))
        {
            return null;
        }
        else if (DbUtility.isSQLServerDriver(driver))
        {
            return null;
        }
        else
            return null;
    }
}

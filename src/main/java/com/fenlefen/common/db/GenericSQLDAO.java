package com.fenlefen.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Base of the data access objects that work over one database connection.
 */
public abstract class GenericSQLDAO
{
    protected DbConnection dbConn;

    protected GenericSQLDAO(DbConnection dbConn)
    {
        this.dbConn = dbConn;
    }

    /** " VALUES (?, ?, ...)" with count parameters. */
    protected String buildValuesString(int count)
    {
        StringBuilder sb = new StringBuilder(" VALUES (");
        for (int i = 0; i < count; i++)
            sb.append(i == 0 ? "?" : ", ?");
        return sb.append(")").toString();
    }

    /** Closes whichever of the three are given, ignoring failures to close. */
    protected void closeAll(ResultSet rs, Statement st, Connection conn)
    {
        DbUtility.closeResultSet(rs);
        DbUtility.closeStatement(st);
        DbUtility.closeConnection(conn);
    }
}

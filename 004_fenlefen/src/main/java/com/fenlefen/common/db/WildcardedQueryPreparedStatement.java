/*
 * Runs a wildcarded SELECT through the inherited execute flow and returns the rows in the shape
 * chosen by resultSetType.
 */
package com.fenlefen.common.db;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Executes a prepared query statement whose parameters are taken
 * from the message attributes.
 */

public class WildcardedQueryPreparedStatement extends WildcardedPreparedStatement
{
    public WildcardedQueryPreparedStatement(String value)
    {
        super(value);
    }

    @Override
    protected Vector execute(DbConnection dbConn,
                             Connection connection,
                             PreparedStatement statement,
                             int resultSetType)
            throws SQLException, FenlefenException {
        Vector results = null;
        ResultSet resultSet = null;
        try
        {
            // The statement arrives already bound by the base class; resultSetType 2 converts the
            // rows with handleResultSet, and any other value uses handleAttributesAsRows.
            resultSet = statement.executeQuery();
            if (resultSetType == 2) {
                results = DbUtility.handleResultSet(resultSet);
            }
            else {
                results = DbUtility.handleAttributesAsRows(resultSet);
            }
            if( results == null || results.size() == 0)
            {
                Trace.debug("WildcardedPreparedStatement: The query returned no results");
            }
            else {
                Trace.debug("WildcardedPreparedStatement: The query results are " + results.toString());
            }
        }
        finally
        {
            // Only the result set is closed here; the base class's execute closes the statement
            // and connection after this returns, and it wraps any SQLException from the query.
            DbUtility.closeResultSet(resultSet);
        }
        return results;
    }

}

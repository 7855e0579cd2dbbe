package com.fenlefen.common.db;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * 
 * Wraps an SQL Query String with wildcards, for example,
 *   +------------------------------------------+
 *   | SELECT * FROM table WHERE id = ${id}     |         
 *   +------------------------------------------+
 *       WildcardedString 
 *
 * To run WildcardedString, the Message is required, which will contain the real value of the wildcard.
 * The resultant SQL Statement would be something like,
 *   +------------------------------------------+
 *   | SELECT * FROM table WHERE id = 123       |
 *   +------------------------------------------+
 *
 */
public class WildcardedQueryPreparedStatement extends WildcardedPreparedStatement
{
    public WildcardedQueryPreparedStatement(String value)
    {
        super(value);
    }

    /**
     * Only the ResultSet is closed here; the caller closes the statement and connection. The
     * handler must therefore build the full result before returning.
     */
    @Override
    protected Vector execute(DbConnection dbConn, Connection connection, PreparedStatement statement, int resultSetType)
        throws SQLException, FenlefenException
    {
        Vector results = null;

        ResultSet resultSet = null;
        try {
            resultSet = statement.executeQuery();
            // The value 2 selects handleResultSet; any other value selects handleAttributesAsRows.
            if (resultSetType == 2) {
                results = dbConn.handleResultSet(resultSet);
            } else {
                results = dbConn.handleAttributesAsRows(resultSet);
            }
            // Null and empty results are traced alike, but null is returned as is.
            if (results == null || results.size() == 0) {
                Trace.debug("WildcardedPreparedStatement: The query returned no results");
            } else {
                Trace.debug("WildcardedPreparedStatement: The query results are " + results.toString());
            }
        } finally {
            DbConnection.closeResultSet(resultSet);		// Always close the ResultSet, also when an SQL error occurs.
        }

        return results;
    }
}

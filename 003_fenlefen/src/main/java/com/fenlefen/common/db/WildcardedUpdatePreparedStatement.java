package com.fenlefen.common.db;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * Wraps an SQL Update String with wildcards, for example,
 *   +------------------------------------------------+
 *   | UPDATE table SET name = ${name} WHERE id = ${id} |
 *   +------------------------------------------------+
 *       WildcardedString 
 *
 * To run WildcardedString, the Message is required, which will contain the real value of the wildcard.
 * The resultant SQL Statement would be something like,
 *   +------------------------------------------------+
 *   | UPDATE table SET name = 'abc' WHERE id = 123   |
 *   +------------------------------------------------+
 *
 */
public class WildcardedUpdatePreparedStatement extends WildcardedPreparedStatement
{
    public WildcardedUpdatePreparedStatement(String value)
    {
        super(value);
    }

    /**
     * @see com.fenlefen.common.db.WildcardedPreparedStatement#execute(com.fenlefen.common.db.DbConnection, java.sql.Connection, java.sql.PreparedStatement, int)
     * 
     * Executes the SQL update, the results will be a single entry Vector<Properties> with the "db.statement.result"
     * attribute set.
     */
    @Override
    protected Vector execute(DbConnection dbConn, Connection connection, PreparedStatement statement, int resultSetType)
        throws SQLException, FenlefenException
    {
        Vector<Properties> results = new Vector<Properties>();
        
        int result = statement.executeUpdate();
        if (Trace.isDebugEnabled())
            Trace.debug("WildcardedUpdatePreparedStatement: Return value:" + result);
        
        Properties props = new Properties();
        // The count is stored as a decimal string, for example 3 updated rows gives "3".
        props.put("db.statement.result", (new Integer(result)).toString());
        results.add(props);
        
        return results;
    }
}

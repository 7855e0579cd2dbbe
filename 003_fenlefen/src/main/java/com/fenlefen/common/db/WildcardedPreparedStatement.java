package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.el.PropertiesResolver;
import com.fenlefen.el.SelectorString;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Wraps a SQL String with wildcards, for example,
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
public abstract class WildcardedPreparedStatement extends WildcardedString
{
    protected String sqlStatement;  // store the actual sql String to run

    static
    {
        PropertiesResolver.register();  // PropertiesResolver must be registered before selectors are evaluated
    }

    public WildcardedPreparedStatement(String value)
    {
        super(value);
        // Runs in the constructor, after super(value) has split the fragments. An override must
        // not depend on subclass fields, which are not yet initialised.
        sqlStatement = createSqlStatement();    // Create the fixed SQL String so that it can be executed later
    }

    public String getSqlStatement()
    {
        return sqlStatement;
    }

    /**
     * Each null fragment marks a wildcard, so the "?" marks appear in wildcardRefs order, which
     * binding by index i+1 relies on. For example, "WHERE id = ${id}" becomes "WHERE id = ?".
     */
    protected String createSqlStatement()
    {
        StringBuffer buff = new StringBuffer();
        for (Iterator it = fragments.iterator(); it.hasNext();) {
            String fragment = (String) it.next();
            if (fragment == null) {   // on a wildcard
                fragment = "?";
            }
            buff.append(fragment);
        }
        if (Trace.isDebugEnabled()) Trace.debug("WildcardedPreparedStatement.createSqlStatement: sqlStatement=" + buff.toString());
        return buff.toString();
    }

    /**
     * Opens the connection, binds values and delegates to the subclass hook. Any SQLException is
     * rethrown as a FenlefenException quoting the "?" form of the SQL.
     */
    public Vector execute(Message m, DbConnection dbConn, int resultSetType) throws FenlefenException
    {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            if (Trace.isDebugEnabled()) Trace.debug("WildcardedPreparedStatement: Running SQL statement [" + sqlStatement + "]");
            connection = dbConn.getConnection(m);
            statement = getStatement(m, connection);
            // The finally block closes the statement and connection after the hook returns, so the
            // hook must fully read any results first.
            return execute(dbConn, connection, statement, resultSetType);
        } catch (SQLException e) {
            Trace.error(e);
            StringBuffer msg = new StringBuffer();
            msg.append("Error performing the query [");
            msg.append(sqlStatement);
            msg.append("]: SQLException: ");
            msg.append(e.getMessage());
            throw new FenlefenException(msg.toString());
        } finally {
            DbConnection.closeStatement(statement);
            DbConnection.closeConnection(connection);
        }
    }

    /**
     * Runs the prepared statement and returns its results.
     */
    protected abstract Vector execute(DbConnection dbConn, Connection connection, PreparedStatement statement, int resultSetType) throws SQLException, FenlefenException;

    /**
     * This will take the sql wildcard string and return a PreparedStatement object with the
     * wildcard values substituted from the Message.
     * 
     * A wildcard with no attribute in the Message is evaluated as a selector expression.
     * 
     * @param m the Message object with the values to be used for the wildcards
     * @param connection the open SQL Connection to create the PreparedStatement from
     * @return statement the completed PreparedStatement
     */
    protected PreparedStatement getStatement(Message m, Connection connection) throws SQLException, FenlefenException
    {
        PreparedStatement statement = connection.prepareStatement(sqlStatement);
        boolean bound = false;
        try {
        for (int i = 0; i < wildcardRefs.size(); i++) {
            String wildcardRef = (String) wildcardRefs.get(i);
            // Lookup order: a plain attribute first, then a selector expression.
            Object value = m.get(wildcardRef);
            if (value == null) {
            	Trace.debug("No attribute on white board called: " + wildcardRef + ", attempting to evaluate/expand");
            	// Wrapping the name in ${...} lets expressions resolve through the resolver
            	// registered in the static block.
            	SelectorString<Object> wild = new SelectorString<Object>("${" + wildcardRef + "}", Object.class);
            	value = wild.substitute(m);
            	if (value == null) {
            		throw new FenlefenException("No value for attribute [" + wildcardRef + "]. Cannot generate SQL statement");
            	}
            }
            // Every value is bound as a string via toString(), so the database performs any type
            // conversion.
            statement.setString(i + 1,value.toString());
            if (Trace.isDebugEnabled()) Trace.debug("WildcardedPreparedStatement.getStatement: param " + (i+1) + " is set to value [" + value + "]");
        }
        bound = true;
        } finally {
            if (!bound) DbConnection.closeStatement(statement);
        }
        return statement;
    }
}

/*
 * Turns a wildcarded SQL text into a JDBC prepared statement and runs it with values taken from a
 * Message. The constructor builds sqlStatement once, with a '?' in place of each wildcard. execute
 * opens a connection and binds the i-th wildcard reference to parameter i+1 from the message. It
 * hands the bound statement to the subclass's execute, then closes the statement and the
 * connection.
 */
package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.el.PropertiesResolver;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Vector;

/**
 *	Helper class to hold a prepared statement whose wildcard references
 *	are replaced by '?' parameters, filled in from the message when executed.
 */

public abstract class WildcardedPreparedStatement extends WildcardedString
{
    protected String sqlStatement;
	/**
	 * Runs once when the class is loaded, so PropertiesResolver.register is called before any
	 * instance can bind parameters.
	 */
	static
	{
		PropertiesResolver.register();
	}

    public WildcardedPreparedStatement(String value)
    {
        super(value);
        // Computed after super(value) returns, so fragments is read only once the base constructor
        // has run; sqlStatement is not rebuilt afterwards.
        sqlStatement = createSqlStatement();
    }

	public String getSqlStatement()
	{
		return sqlStatement;
	}
    
    /**
     * Returns a SqlStatement that contains '?' characters in place of
     * the attributes, to be sent into a Prepared Statement.
     */
    protected String createSqlStatement()
    {
        StringBuffer buff = new StringBuffer();
		Iterator it = fragments.iterator();
		while (it.hasNext())
		{
			String fragment = (String)it.next();
			// A null fragment marks a wildcard position and becomes a '?': the fragments "SELECT *
			// FROM t WHERE a=", null, " AND b=", null give "SELECT * FROM t WHERE a=? AND b=?".
			if (fragment == null)
			{
				fragment = "?";
			}
			buff.append(fragment);
		}
		if (Trace.isDebugEnabled())
		{
	      Trace.debug("WildcardedPreparedStatement.createSqlStatement: sqlStatement="+buff.toString());
		}

        return buff.toString();
    }

	public Vector execute(Message m, DbConnection dbConn, int resultSetType) throws FenlefenException {
        Connection connection = null;
        PreparedStatement statement = null;

        try
        {
            if (Trace.isDebugEnabled()) Trace.debug("WildcardedPreparedStatement: Running SQL statement [" +
                sqlStatement +
                "]");
            connection = dbConn.getConnection(m);
            statement = getStatement(m, connection);
            
            // The subclass runs the bound statement and closes any result set it opens; the
            // statement and connection are closed below.
            return execute(dbConn, connection, statement, resultSetType);
        }
        catch (SQLException e) {
            // Only a SQLException is wrapped here, with the SQL text added. A FenlefenException from
            // the subclass passes through unchanged.
            Trace.error(e);
            StringBuffer msg = new StringBuffer();
            msg.append("Error performing the query [");
            msg.append(sqlStatement);
            msg.append("]: SQLException: ");
            msg.append(e.getMessage());
            throw new FenlefenException(msg.toString());
	    }
        finally
        {
            // The statement is closed first, then the connection; both steps run even when binding
            // or the subclass throws.
            DbUtility.closeStatement(statement);
            DbUtility.closeConnection(connection);
        }
	}

    protected abstract Vector execute(DbConnection dbConn,
                                      Connection connection,
                                      PreparedStatement statement,
                                      int resultSetType)
            throws SQLException, FenlefenException;

    protected PreparedStatement getStatement(Message m, Connection connection) throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement(sqlStatement);
        // If a binding throws, the statement is closed in finally and is never returned to the
        // caller.
        boolean bound = false;
        try
        {
        for (int i=0; i<wildcardRefs.size(); i++)
        {
            String wildcardRef = wildcardRefs.get(i);
            updatePreparedStatementParameters(statement, m, wildcardRef, i);
        }
        bound = true;
        }
        finally
        {
            if (!bound)
                DbUtility.closeStatement(statement);
        }
        return statement;
    }

    protected void updatePreparedStatementParameters(PreparedStatement statement,
                                                     Message m,
                                                     String wildcardRef,
                                                     int index)
            throws SQLException
    {
         // The reference is first looked up as a message attribute. Only when that gives null is
         // it evaluated as the expression ${ref}, so a message attribute with that name is used
         // ahead of the expression.
         Object value = m.get(wildcardRef);
         if (value == null)
         {
             Trace.debug("No attribute on white board called: " + wildcardRef + ", attempting to evaluate/expand");
             Selector<Object> wild = new Selector<Object>("${"+wildcardRef+"}", Object.class);
             value = wild.substitute(m);
         }
         // Every value is bound as a string via toString, and a value still null after evaluation
         // becomes a VARCHAR NULL; index is 0-based, so the parameter number is index+1.
         if (value != null)
         {
             statement.setString(index+1, value.toString());
         }
         else
         {
             statement.setNull(index+1, Types.VARCHAR);
         }
         if (Trace.isDebugEnabled()) Trace.debug("WildcardedPreparedStatement.getStatement: param "
                                                 + (index+1) + " is set to value [" + value + "]");
    }
}

/*
 * Runs a stored-procedure call whose wildcard references are bound as IN parameters or registered
 * as OUT parameters, depending on the reference name. The overriding execute gets a connection,
 * builds the CallableStatement through the three-argument getStatement and runs it. It then
 * collects the output: either the rows of a returned result set or cursor, converted by DbUtility,
 * or one Properties holding the string OUT values. The result set, statement and connection are
 * closed in finally.
 */
package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

public class WildcardedCallableStatement extends WildcardedPreparedStatement
{
	/**
	 * Prefix for the keys of string OUT values; each key is this prefix followed by a 1-based
	 * counter over the OUT parameters met so far.
	 */
	private String outParamName;

    public WildcardedCallableStatement(String value)
    {
        super(value);
    }

	@Override
	public Vector execute(Message m, DbConnection dbConn, int resultSetType) throws FenlefenException {
        Connection connection = null;
        CallableStatement statement = null;
        ResultSet resultSet = null;
        Vector results = null;
		try
		{
            if (Trace.isDebugEnabled()) Trace.debug("WildcardedCallableStatement: Running SQL statement [" +
                sqlStatement +
                "]");
            connection = dbConn.getConnection(m);
            statement = (CallableStatement) getStatement(m, connection, dbConn.getJdbcDriver());
            // execute returns true only when the first result is a result set; otherwise the
            // output is read from the registered OUT parameters.
            boolean hasResultSet = statement.execute();
            if (!hasResultSet)
            {
            	Properties props = new Properties();
            	int outParamIndex = 1;
            	//check the out param type
    			for (int i=0; i<wildcardRefs.size(); i++) {
    				String wildcardRef = wildcardRefs.get(i);
                   	if (wildcardRef.equals("out.param") || wildcardRef.equals("out.param.string") || wildcardRef.equals("out.param.clob")) {
                    	// Parameter position and key counter differ: with references id,
                    	// out.param, out.param and prefix res, positions 2 and 3 are read into
                    	// keys res1 and res2.
                    	String name = outParamName + (outParamIndex++);
                    	String value = statement.getString(i+1);
                       	// When DbUtility allows null values from the database, a NULL OUT value is
                       	// stored as an empty string. Otherwise the key is left out of props,
                       	// because Properties cannot hold null values.
                       	if ( value == null && DbUtility.ALLOW_NULL_VALUES_FROM_DB)
                   			value = "";
                    	if (value != null) {
                    		props.put(name, value);
                    	}
                    }
                   	else if (wildcardRef.equals("out.param.cursor"))
                   	{
                   		// The cursor OUT parameter is read as a ResultSet and converted like a
                   		// direct result set: resultSetType 2 selects handleResultSet, and any
                   		// other value selects handleAttributesAsRows.
                   		resultSet = (ResultSet) statement.getObject(i+1);
                       	if (resultSetType == 2) {
    		               	results = DbUtility.handleResultSet(resultSet);
                       	}
                       	else {
    		               	results = DbUtility.handleAttributesAsRows(resultSet);
                       	}
                       	// The loop stops at the first cursor, so OUT values after it are not read.
                       	// Values gathered before it are dropped whenever the cursor yields a
                       	// non-null Vector.
                       	break;                		
                    }
            	}//end of for
    			// Without a cursor result, the caller receives a one-element Vector holding props,
    			// which may be empty.
    			if (results==null) {
					results = new Vector();
                    results.add(props);
                }
            }
            else
            {
               	resultSet = statement.getResultSet();
               	if (resultSetType == 2) {
		        	results = DbUtility.handleResultSet(resultSet);
               	}
               	else {
		        	results = DbUtility.handleAttributesAsRows(resultSet);
               	}
            }
            if( results == null || results.size() == 0)
            {
                Trace.debug("WildcardedCallableStatement: The query returned no results");
            }
            else {
                Trace.debug("WildcardedCallableStatement: The query results are " + results.toString());
            }
            return results;
		}
		catch (SQLException e)
		{
            Trace.error(e);
            StringBuffer msg = new StringBuffer();
            msg.append("Error performing the query [");
            msg.append(sqlStatement);
            msg.append("]: SQLException: ");
            msg.append(e.getMessage());
            throw new FenlefenException(msg.toString());
		} finally
        {
            // Closed in reverse order of creation; resultSet may be the cursor from an OUT
            // parameter or the statement's own result set.
            DbUtility.closeResultSet(resultSet);
            DbUtility.closeStatement(statement);
            DbUtility.closeConnection(connection);
        }
	}

	/* (non-Javadoc)
	 * sets the out parameters.
	 * the out parameter can be "out.param", "out.param.string", "out.param.clob" or "out.param.cursor"
	 * to setup an out parameter, add something similar to the following to your callable statement:
	 * 	setup.add("out.param");
	 * to setup an out parameter as Oracle REF CURSOR, add something similar to the following to your callable statement:
	 * 	setup.add("out.param.cursor");
	 * all other references are set as input parameters.
	 */
	protected PreparedStatement getStatement(Message m, 
			                                 Connection connection,
			                                 String driver) throws SQLException {
		CallableStatement statement = connection.prepareCall(sqlStatement);
		boolean bound = false;
		try
		{
        for (int i=0; i<wildcardRefs.size(); i++)
        {
            String wildcardRef = wildcardRefs.get(i);
            // Each wildcard reference's position in the list, plus one, is its parameter index, so
            // OUT registrations and IN bindings share one numbering.
            if (wildcardRef.equals("out.param") || wildcardRef.equals("out.param.string")) {
                statement.registerOutParameter(i+1, Types.VARCHAR);
            }
            else if (wildcardRef.equals("out.param.clob")) 
            {
            	//register the out parameter as CLOB
            	statement.registerOutParameter(i+1, Types.CLOB);
            }
            else if (wildcardRef.equals("out.param.cursor")) {
            	// Oracle drivers get OracleTypes.CURSOR for the cursor parameter; other drivers
            	// get Types.OTHER.
            	if (DbUtility.isOracleDriver(driver)) {
                	statement.registerOutParameter(i+1, oracle.jdbc.OracleTypes.CURSOR);
            	}
            	else {
                	statement.registerOutParameter(i+1, Types.OTHER);
            	}
            }
            else
            {
            	// Any other reference is an IN parameter, resolved from the message by the
            	// inherited binder.
            	updatePreparedStatementParameters(statement, m, wildcardRef, i);
            }
        }
		bound = true;
		}
		finally
		{
			// If a registration or binding throws, the statement is closed here before the
			// exception propagates, since the caller never receives it.
			if (!bound)
				DbUtility.closeStatement(statement);
		}
		return statement;
	}

	@Override
	protected Vector execute(DbConnection dbConn,
                             Connection connection,
                             PreparedStatement statement,
                             int resultSetType) throws SQLException, FenlefenException {
		return null;
	}

	//set the out parameter name
    public void setOutParamName(String outParamName) {
		this.outParamName = outParamName;
	}
}

package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * Wraps an SQL Stored Procedure Statement with wildcards, for example,
 *   +------------------------------------------+
 *   | {call getValues(${id}, ${out.param})}    |
 *   +------------------------------------------+
 *       WildcardedString 
 *
 * To run WildcardedString, the Message is required, which will contain the real value of the wildcard.
 * Input wildcards are bound from the Message, the "out.param*" wildcards are registered as output parameters.
 * The resultant SQL Statement would be something like,
 *   +------------------------------------------+
 *   | {call getValues(?, ?)}                   |
 *   +------------------------------------------+
 *
 */
public class WildcardedCallableStatement extends WildcardedPreparedStatement
{
    /**
     * Prefix for the property names of returned output values, numbered from 1 in order of
     * appearance. For example, prefix "out" gives out1, out2.
     */
    private String outParamName;

    public WildcardedCallableStatement(String value)
    {
       super(value);      
    }

    /**
     * Overrides the base flow because output parameters must be registered before the call and
     * read back after it. The abstract hook below is not used.
     */
    @Override
    public Vector execute(Message m, DbConnection dbConn, int resultSetType) throws FenlefenException
    {
        Connection connection = null;
        CallableStatement statement = null;
        ResultSet resultSet = null;
        Vector results = null;

        try
        {
            if (Trace.isDebugEnabled()) {
                Trace.debug("WildcardedCallableStatement: Running SQL statement [" + sqlStatement + "]");
            }
            connection = dbConn.getConnection(m);
            statement = (CallableStatement) getStatement(m, connection, dbConn.getJdbcDriver());
            
            // true only when the first result is a ResultSet. Otherwise the results come from the
            // registered output parameters.
            boolean hasResultSet = statement.execute();
            if (!hasResultSet) {
                // Grab the output params
                Properties props = new Properties();
                // The name counter is separate from JDBC positions. In "{call f(${id},
                // ${out.param}, ${out.param})}", positions 2 and 3 become prefix1 and prefix2.
                int outParamIndex = 1;
                for (int i = 0; i < wildcardRefs.size(); i++) {
                    String wildcardRef = (String) wildcardRefs.get(i);

                    if (wildcardRef.equals("out.param") || wildcardRef.equals("out.param.string") || wildcardRef.equals("out.param.clob")) {
                        String name = outParamName + (outParamIndex++);
                        // JDBC parameter indexes are 1-based, so wildcard i is parameter i+1. CLOB
                        // outputs are also read as strings.
                        String value = statement.getString(i+1);
                        props.put(name, value);
                    } else if (wildcardRef.equals("out.param.cursor")) {
                        resultSet = (ResultSet) statement.getObject(i+1);
                        // The value 2 selects handleResultSet; any other value selects
                        // handleAttributesAsRows.
                        if (resultSetType == 2) {
                            results = dbConn.handleResultSet(resultSet);
                        } else {
                            results = dbConn.handleAttributesAsRows(resultSet);
                        }
                        // The first cursor supplies the whole result. Later output parameters are
                        // not read, and values collected so far are dropped unless the handler
                        // returned null.
                        break;
                    }
                }
                // Without a cursor the result is a single-entry Vector holding the named values.
                // It holds empty Properties if there were no output parameters.
                if (results == null) {
                    results = new Vector();
                    results.add(props);
                }
            } else {
                resultSet = statement.getResultSet();
                if (resultSetType == 2) {
                    results = dbConn.handleResultSet(resultSet);
                } else {
                    results = dbConn.handleAttributesAsRows(resultSet);
                }
            }
            if (results == null || results.size() == 0) {
                Trace.debug("WildcardedCallableStatement: The query returned no results");
            } else {
                Trace.debug("WildcardedCallableStatement: The query results are " + results.toString());
            }
        } catch (SQLException e) {
            Trace.error(e);
            StringBuffer msg = new StringBuffer();
            msg.append("Error performing the query [");
            msg.append(sqlStatement);
            msg.append("]: SQLException: ");
            msg.append(e.getMessage());
            throw new FenlefenException(msg.toString());
        } finally {
            // Runs on success and on failure, so nothing stays open when the SQLException is
            // rethrown.
            DbConnection.closeResultSet(resultSet);
            DbConnection.closeStatement(statement);
            DbConnection.closeConnection(connection);
        }
        return results;
    }

    /**
     * This will take the sql StoredProcedure wildcard string and return a CallableStatement object
     * with the wildcard values substituted from the Message and the output parameters registered.
     * 
     * @param m the Message object with the values to be used for the wildcards
     * @param connection the open SQL Connection to create the PreparedStatement from
     * @param driver the JDBC driver, used to pick the cursor type
     * @return statement the completed PreparedStatement
     */
    protected PreparedStatement getStatement(Message m, Connection connection, String driver) throws SQLException, FenlefenException
    {
        CallableStatement statement = (CallableStatement) connection.prepareCall(sqlStatement);
        for (int i = 0; i < wildcardRefs.size(); i++) {
            String wildcardRef = (String) wildcardRefs.get(i);
            // The types registered here must match how execute reads them back: getString for
            // VARCHAR and CLOB, getObject for the cursor.
            if (wildcardRef.equals("out.param") || wildcardRef.equals("out.param.string")) {
                statement.registerOutParameter(i+1, java.sql.Types.VARCHAR);
            }
            else if (wildcardRef.equals("out.param.clob")) {
                    statement.registerOutParameter(i+1, java.sql.Types.CLOB);
            }
            else if (wildcardRef.equals("out.param.cursor")) {
                if (DbUtility.isOracleDriver(driver)) {
                    statement.registerOutParameter(i+1, -10);    // -10 is the value for CURSOR in oracle.jdbc.OracleTypes
                } else {
                    // Non-Oracle drivers get the generic OTHER type for a cursor parameter.
                    statement.registerOutParameter(i+1, java.sql.Types.OTHER);
                }
            } else {
                // Unlike the base class, there is no selector fallback here. A missing attribute
                // fails at once.
                Object value = m.get(wildcardRef);
                if (value == null) {
                    DbConnection.closeStatement(statement);
                    throw new FenlefenException("No value for attribute [" + wildcardRef + "]. Cannot generate SQL statement");
                }
                statement.setString(i + 1,value.toString());
                if (Trace.isDebugEnabled()) {
                    Trace.debug("WildcardedCallableStatement.getStatement: param " + (i+1) + " is set to value [" + value + "]");
                }
            }
        }
        return statement;
    }

    /**
     * The overridden execute above does not call this hook.
     */
    @Override
    protected Vector execute(DbConnection dbConn, Connection connection, PreparedStatement statement, int resultSetType)
        throws SQLException, FenlefenException
    {
        return null;
    }

    /**
     * Must be set before execute, because it prefixes every output property name.
     */
    public void setOutParamName(String outParamName) {
        this.outParamName = outParamName;
    }
}

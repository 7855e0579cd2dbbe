/*
 * Turns a wildcarded SQL template into a JDBC prepared statement. At construction, each null
 * fragment inherited from WildcardedString becomes a "?" placeholder. execute takes a connection
 * for the message, and getStatement binds the value of each wildcard reference in order. The
 * subclass's execute then runs the statement, and both statement and connection are closed in a
 * finally block.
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
import java.util.Iterator;
import java.util.Vector;

abstract public class WildcardedPreparedStatement extends WildcardedString
{
  static
  {
    // The resolver is registered once, when the class loads, before getStatement can evaluate any
    // Selector expression.
    PropertiesResolver.register();
  }
  
  protected String sqlStatement;
  
  public WildcardedPreparedStatement(String s)
  {
    super(s);
    // createSqlStatement is called from the constructor, so an override runs before any subclass
    // fields have been initialised.
    this.sqlStatement = this.createSqlStatement();
  }
  
  public String getSqlStatement()
  {
    return sqlStatement;
  }
 
  protected String createSqlStatement() {
   StringBuffer buff = new StringBuffer();
    Iterator it = this.fragments.iterator();
    
    while (it.hasNext()) {
      String fragment = (String)it.next();
      // Parameter positions follow the null fragments, and binding assumes that wildcardRefs lists
      // them in the same order.
      if (fragment == null) {
        fragment = "?";
      }
      buff.append(fragment);
    }
    
    if (Trace.isDebugEnabled()) {
      Trace.debug("WildcardedPreparedStatement.createSqlStatement: sqlStatement=" + buff.toString());
    }
    
    return buff.toString();
  }
  
  public Vector execute(Message m, DbConnection dbConn, int resultSetType) throws FenlefenException {
  	Connection connection = null;
  	PreparedStatement  statement = null;
  	try {
  		if (Trace.isDebugEnabled()) {
  			Trace.debug("WildcardedPreparedStatement: Running SQL statement [" + this.sqlStatement + "]");
  		}
  		// The connection is requested with the message, so a per-user connection takes its
  		// credentials from the same message.
  		connection = dbConn.getConnection(m);
  		statement = getStatement(m, connection);
  		return execute(dbConn, connection, statement, resultSetType);
  	} catch (SQLException e) {
  	    Trace.error(e);
  	    final StringBuffer msg = new StringBuffer();
  		msg.append("Error performing the query [");
  	    msg.append(sqlStatement);
  	    msg.append("]: SQLException: ");
  	    msg.append(e.getMessage());
  	    throw new FenlefenException(msg.toString());
    }finally{
        // This runs on success and on failure, so the statement returned by getStatement is
        // released here. The caller only receives the Vector.
        DbConnection.closeStatement(statement);
        DbConnection.closeConnection(connection);
    }
  }
  
  abstract protected Vector execute(DbConnection dbConn, Connection connection, PreparedStatement statement, int resultSetType) throws SQLException, FenlefenException;
  
  protected PreparedStatement getStatement(Message m, Connection connection) throws SQLException, FenlefenException {
    PreparedStatement statement = connection.prepareStatement(this.sqlStatement);
    // bound stays false if any binding step throws, which makes the finally block close the
    // statement that the caller will never receive.
    boolean bound = false;
    try {
    for(int i = 0; i < this.wildcardRefs.size(); i++) {
      String wildcardRef = (String)this.wildcardRefs.get(i);
      // A plain message attribute is tried first. If it is absent, the reference is evaluated as a
      // ${...} expression, and if that is also null the statement cannot be built.
      Object value = m.get(wildcardRef);
      if (value == null) {
        // this deals with message attribute values set via wildcard expressions rather than plain old attributes ${abc}
        Trace.debug("No attribute on white board called: " + wildcardRef + ", attempting to evaluate/expand");
        Selector<Object> wild = new Selector<Object>("${" + wildcardRef + "}",Object.class);
        value = wild.substitute(m);
        if (value == null) {
          throw new FenlefenException("No value for attribute [" + wildcardRef + "]. Cannot generate SQL statement");
        }
      }
      // Every value is bound as a string through toString, using JDBC's 1-based parameter index.
      statement.setString(i + 1, value.toString());
      if (Trace.isDebugEnabled()) {
        Trace.debug("WildcardedPreparedStatement.getStatement: param " + (i + 1) + " is set to value [" + value + "]");
      }
    }   	  
    bound = true;
    } finally {
      if (!bound) {
        DbConnection.closeStatement(statement);
      }
    }
    return statement;
  }
  
}

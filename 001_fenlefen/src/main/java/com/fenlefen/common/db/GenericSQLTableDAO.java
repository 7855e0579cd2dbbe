package com.fenlefen.common.db;

import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/** 
 * Provides basic abstract functionality to represent Table Data Access Objects.
 * The main purpose behind making this abstract is to provide similar methods of 
 * using data within the table effectively. Each concrete sub-class should provide
 * the basic SQL operations using a String with the PreparedStatement param '?'. 
 */

public abstract class GenericSQLTableDAO extends GenericSQLDAO 
{

  protected String tableName;

  /**
   * Must be filled in by the subclass before any insert, because the INSERT text is built from it.
   */
  protected String[] cols;
  
  public GenericSQLTableDAO(DbConnection dbConn, String _tableName) 
  {
      super(dbConn);
      tableName = _tableName;
  }

  /**
   * Returns the column names of the table as a comma-separated list between parenthesis.
   */
  public String getColumnNamesString()
  {
    // For cols {"a", "b"} this yields " (a, b) ". The padding spaces let it sit between the table
    // name and the values clause.
    String colnames = " (";
    for (int i = 0; i < cols.length; i++)
      colnames += ((i < cols.length - 1) ?
                   cols[i] + ", " :
                   cols[i]);
    colnames += ") ";
    return colnames;
  }
  

  /**
   * The Oracle branch requests the named generatedColumns. All other drivers request
   * RETURN_GENERATED_KEYS and ignore that array. isOracleDriver throws SQLException for a driver
   * name it does not recognise.
   */
  protected PreparedStatement createPreparedStatement(Connection con, String sql, String driver, String[] generatedColumns)  throws SQLException
  {
    PreparedStatement statement;
    if (DbUtility.isOracleDriver(driver)) {
      statement = con.prepareStatement(sql, generatedColumns);
    }
    else {
      statement = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
    }
    return statement;
  }
  
  /**
   * Performs an SQL INSERT statement built from the table name and its columns,
   * and calls insert(vals, statement) with the generated statement.
   * 
   * @param vals All the values for the object being inserted into db
   * @param generatedColumns the columns whose generated values should be returned
   * @return true if operation was successful, false otherwise	
   */
  public boolean insert(String[] vals, String[] generatedColumns) throws SQLException 
  {
    String SQL_INSERT_STMT = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);	
    // Resources close in reverse order, statement before connection, even when insert throws.
    try (Connection con = this.dbConn.getConnection();
         PreparedStatement statement = createPreparedStatement(con, SQL_INSERT_STMT, dbConn.getJdbcDriver(),generatedColumns);)
    {
      return insert(vals, statement);
    }
  }	 

  /**
   * Performs an SQL INSERT statement. 
   * 
   * @param sql An INSERT statement properly created
   * @param values value set to insert into the database
   * @return true if operation was successful, false otherwise	*/
  public boolean insert(String[] values, String sql) throws SQLException 
  {	    
    try (Connection con = this.dbConn.getConnection();
         PreparedStatement statement = con.prepareStatement(sql);)
    {
      return insert(values, statement); 
    }
  }

  public boolean insert(String[] vals) throws SQLException 
  {
    String SQL_INSERT_STMT = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
    try (Connection con = this.dbConn.getConnection();
         PreparedStatement statement = con.prepareStatement(SQL_INSERT_STMT);)
    {
      // Values are logged only when verbose tracing is on.
      if (Trace.isVerboseEnabled())
      {
        StringBuilder sb = new StringBuilder("DB: Running INSERT: " + SQL_INSERT_STMT + "; Values: ");
        for (String val : vals) sb.append("'"+val+"', ");
        Trace.trace(sb.toString(), 6);
      }
      return insert(vals, statement);
    }
  }	

  /**
   * Convenience method, checks the result of a batch of insert statements 
   * @param insertCounts resulting update counts from a batch of update statements
   * @return true if execution was successful 
   * */
  private boolean checkInsertResult(int[] insertCounts) 
  {
    for(int i = 0; i < insertCounts.length; i++)
    {
        // Only EXECUTE_FAILED counts as a failure. SUCCESS_NO_INFO and zero counts are accepted.
        if(insertCounts[i] == Statement.EXECUTE_FAILED)
        {
            Trace.error("Failed to execute; updateCount=Statement.EXECUTE_FAILED");
            return false;
        }
    }
    return true;
  }
  
  /**
   * Performs a batch of SQL INSERT statements built from the table name and its columns.
   * 
   * @param valueSet Vector of String[] containing all the values for each object being inserted into db
   * @return true if operation was successful, false otherwise (also when valueSet is empty)	
   */
  public boolean insertMultiple(Vector<String[]> valueSet) throws SQLException 
  {
    // An empty set returns false without opening a connection.
    if (valueSet.isEmpty() == false) {
      String SQL_INSERT_STMT = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);

      try ( Connection con = this.dbConn.getConnection();
            PreparedStatement statement = con.prepareStatement(SQL_INSERT_STMT);) 
      {
        for(String[] vals : valueSet)
          insertMultiple(vals, statement);

        // All rows go in one batch on a single statement. A driver may stop at the first failure
        // and throw BatchUpdateException instead of returning EXECUTE_FAILED.
        int[] insertCount = statement.executeBatch();
        return checkInsertResult(insertCount);
      }
    }
    else {
      return false;
    }
  }	 
  
  /**
   * Performs an SQL INSERT statement.
   *  
   * @param vals value set to insert into the database
   * @param statement a pre-compiled statement to be reused
   * @return true if operation was successful, false otherwise	*/

  public abstract boolean insert(String[] vals, PreparedStatement statement) throws SQLException;
  
  /**
   * Adds an SQL insert to the batch of the given statement
   * 
   * @param vals value set to insert into the database
   * @param statement a pre-compiled statement to be reused */
  public abstract void insertMultiple(String[] vals, PreparedStatement statement) throws SQLException;

  /**
   * Performs an SQL SELECT statement.
   * 
   * @param keys A set of keys that, combined, result in  
   * 	only one row returned from the database
   * @param statement a pre-compiled statement to be reused
   * 
   * @return the selected rows */

  public abstract Vector<ArrayList<String>> select(String[] keys,PreparedStatement statement); 


  /**
   * Performs an SQL SELECT statement.
   * 
   * @param sql A SELECT statement properly formatted 
   * @return the rows of the result set as handled by the database connection */
  
  public Vector<Properties> select(String sql) throws SQLException 
  {
    try (Connection con = this.dbConn.getConnection();
         PreparedStatement selectStmt = con.prepareStatement(sql);)
    {
      try (ResultSet rs = selectStmt.executeQuery();)
      {
        // handleResultSet must read everything it needs before returning, because the result set,
        // statement and connection close right after.
        return this.dbConn.handleResultSet(rs);
      }
    }
  }
}

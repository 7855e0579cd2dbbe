/*
 * Provides static lookups keyed by database product name. The static initializer loads the driver
 * class names and validation queries from JDBCDrivers once. Other methods classify a driver name
 * by substring and test error text against known link-failure messages. If loading fails, an Error
 * is thrown from class initialization, so the class cannot be used.
 */
package com.fenlefen.common.db;

import com.fenlefen.store.system.JDBCDrivers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DbUtility 
{

  private static Properties jdbcDrivers;
  private static Properties connValidationQueries;
  
  private static String NO_JDBC_DRIVER_FOUND = "No JDBC Driver found for the name: ";
  
  public final static String DEFAULT_DATABASE_CONNECTION = "Default Database Connection";
  
  private static int commsFailureMessagesListSize = 0;
  private static List<String> commsFailureMessagesList;
  
  static {
    
    // List of known communications link failure messages
    commsFailureMessagesList = new ArrayList<String>();
    // The constants are declared further down but can be read here because they are compile-time
    // constant strings.
    commsFailureMessagesList.add(DbUtility.MYSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE);
    commsFailureMessagesList.add(DbUtility.ORACLE_CONNECTION_COMMUNICATIONS_LINK_FAILURE);
    commsFailureMessagesList.add(DbUtility.MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE1);
    commsFailureMessagesList.add(DbUtility.MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE2);
    commsFailureMessagesList.add(DbUtility.DB2_CONNECTION_COMMUNICATIONS_LINK_FAILURE);  
    // The size is cached once, so isCommsFailureMessage only checks the five entries added above.
    commsFailureMessagesListSize = commsFailureMessagesList.size();
    
    try {
      jdbcDrivers = JDBCDrivers.getJdbcDrivers(); 
      connValidationQueries = JDBCDrivers.getConnValidationQueries();
    }
    catch (Exception exp) {
      throw new Error(exp);
    }    
  }
  
  public static boolean checkProductNameExists(String productName)
  {
    // If no drivers were loaded, every product name is treated as unknown.
    if( jdbcDrivers == null || jdbcDrivers.isEmpty()) {
      return false;
    }
    return jdbcDrivers.containsKey(productName);
  }

  public static String getJDBCDriver(String productName)
  {    
    if( !checkProductNameExists(productName)) {
      // An unknown product raises an Error rather than a checked exception, so callers that only
      // catch SQLException will not handle it.
      throw new Error(NO_JDBC_DRIVER_FOUND + productName);
    }
    
    String driver = jdbcDrivers.getProperty(productName);
    
    if((driver == null) || driver.equals("")) {
      throw new Error(NO_JDBC_DRIVER_FOUND + productName);
    }

    return driver;
  }
  
  /*
   * DRIVER __________________ DRIVERID
   * MySQL                   |    0
   * Oracle                  |    1
   * SQLServer               |    2
   * DB2                     |    3
   * Derby                   |    3
   * 
   * Any other name throws an SQLException
   */
  private static int isDriver(Object name) throws SQLException 
  {
    String driver = null;
    // Only a String name is examined. The checks run in order and are case-sensitive, so
    // "com.mysql.jdbc.Driver" matches the first check and returns 0.
    if(name instanceof String) {
      driver = (String) name;
    }

    if (driver.contains("mysql"))
      return 0;
    else if (driver.contains("oracle"))
      return 1;
    else if (driver.contains("sqlserver"))
      return 2;
    else if (driver.contains("db2"))
      return 3;
    else if (driver.contains("derby"))
      return 3;

    throw new SQLException("No Driver known by name " + name);
  }

  /**
   * Id 0 is MySQL, so the default driver here means a MySQL driver name.
   */
  public static boolean isDefaultDriver(Object name) throws SQLException  {
    return (isDriver(name) == 0);
  }

  public static boolean isOracleDriver(Object name) throws SQLException  {
    return (isDriver(name) == 1);
  }

  public static boolean isSQLServerDriver(Object name) throws SQLException  {
    return (isDriver(name) == 2);
  }
  
  public static boolean isDB2Driver(Object name) throws SQLException  {
    return (isDriver(name) == 3);
  }

  /**
   * An unknown product throws an Error, while a missing or empty query returns null, meaning no
   * validation query is set.
   */
  public static String getConnValidationQuery(String productName) throws SQLException  {    
    if( !checkProductNameExists(productName)) {
      throw new Error(NO_JDBC_DRIVER_FOUND + productName);
    }
    
    String validationQuery = connValidationQueries.getProperty(productName);
    
    if((validationQuery != null) && validationQuery.equals("")) {
      validationQuery = null;
    }
    
    return validationQuery;
  }
  
  public final static String MYSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE  = "Communications link failure";
  public final static String ORACLE_CONNECTION_COMMUNICATIONS_LINK_FAILURE = "ORA-01034: ORACLE not available";
  public final static String MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE1 = "Connection reset by peer: socket write error";
  public final static String MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE2 = "Error establishing socket";
  public final static String DB2_CONNECTION_COMMUNICATIONS_LINK_FAILURE    = "Communication link failure";

  /**
   * Check if the error message is a standard Communication link failure message.
   * The message is one of the following
   * 
   * MySQL               - Communications link failure 
   * Oracle              - ORA-01034: ORACLE not available 
   * SQL Server          - Connection reset by peer: socket write error 
   * SQL Server - Linux  - Error establishing socket 
   * DB2                 - Communication link failure
   *  
   * @param sqlExceptionMsg
   * @return true if the msg matches any of the available communication failure messages, otherwise false
   */
  public static boolean isCommsFailureMessage(String sqlExceptionMsg) {
      // This is a substring match, so a message such as "SocketException: Connection reset by
      // peer: socket write error" returns true.
      for (int i=0; i < commsFailureMessagesListSize; i++) {
          if (sqlExceptionMsg.contains(commsFailureMessagesList.get(i))) {
              return true;
          }
      }
      return false;
  }
  
  
}

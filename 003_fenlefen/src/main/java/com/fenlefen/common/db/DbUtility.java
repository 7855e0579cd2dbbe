/*
 * Static lookups keyed by database product name: the JDBC driver class and the connection
 * validation query. Both tables are loaded once from JDBCDrivers in the static initializer. The
 * class also classifies a driver class name by substring and recognises SQLException messages that
 * signal a lost database link. Most lookups report an unknown product by throwing Error rather
 * than SQLException.
 */
package com.fenlefen.common.db;

import com.fenlefen.store.system.JDBCDrivers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DbUtility 
{
	// This all holds information about the available drivers
	private static Properties jdbcDrivers;
	/**
	 * Validation query for each product name, read by getConnValidationQuery.
	 */
	private static Properties connValidationQueries;
	
	// Handle the error conditions where the productName is not present
	private static String NO_JDBC_DRIVER_FOUND = "No JDBC Driver found for the name: ";
	
	// Default product name
	public static final String DEFAULT_DATABASE_CONNECTION = "Default Database Connection";

	private static List<String> commsFailureMessagesList = new ArrayList<String>();
	/**
	 * Cached size of the failure list, which is filled only in the static block.
	 */
	private static int commsFailureMessagesListSize = 0;

	public static final String MYSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE = "Communications link failure";
	public static final String ORACLE_CONNECTION_COMMUNICATIONS_LINK_FAILURE = "ORA-01034: ORACLE not available";
	public static final String MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE1 = "Connection reset by peer: socket write error";
	public static final String MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE2 = "Error establishing socket";
	public static final String DB2_CONNECTION_COMMUNICATIONS_LINK_FAILURE = "Communication link failure";

	static {
		// Add the possible failures that can be encountered, that are detectable in an SQL Exception
		commsFailureMessagesList.add(MYSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE);
		commsFailureMessagesList.add(ORACLE_CONNECTION_COMMUNICATIONS_LINK_FAILURE);
		commsFailureMessagesList.add(MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE1);
		commsFailureMessagesList.add(MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE2);
		commsFailureMessagesList.add(DB2_CONNECTION_COMMUNICATIONS_LINK_FAILURE);

		commsFailureMessagesListSize = commsFailureMessagesList.size();
		
    	try {
    		// Load these config files up on first use of this class.
    		jdbcDrivers = JDBCDrivers.getJdbcDrivers();
    		connValidationQueries = JDBCDrivers.getConnValidationQueries();
    	}
    	catch (Exception exp) {
    		// Rethrowing as Error makes class initialization fail, so later uses of the class get
    		// NoClassDefFoundError.
    		throw new Error(exp);
    	}
    }

	/**
	 * Returns false when no driver table was loaded or it is empty.
	 */
	public static boolean checkProductNameExists (String productName) {
		if ( (jdbcDrivers == null) || (jdbcDrivers.isEmpty()) )
			return false;
		else {
			return jdbcDrivers.containsKey(productName);
		}
	}

	/**
	 * A product whose key is present but maps to an empty value also throws Error.
	 */
	public static String getJDBCDriver(String productName) {
		
		if (! checkProductNameExists(productName)) {
			throw new Error(NO_JDBC_DRIVER_FOUND + productName);
		} else {
			String driver = (String)jdbcDrivers.getProperty(productName);
			if ((driver==null) || (driver.equals("")))
				throw new Error(NO_JDBC_DRIVER_FOUND + productName);
			else
				return driver;
		}
	}
	
	private static final int MYSQL_DRIVER    	=  0;
	private static final int ORACLE_DRIVER   	=  1;
	private static final int SQLSERVER_DRIVER 	=  2;
	private static final int DB2_DRIVER   		=  3;	
	/**
	 * Checks run in this order and the first substring found wins. For example,
	 * "oracle.jdbc.OracleDriver" contains "oracle" and maps to ORACLE_DRIVER. A name matching none
	 * of the four throws SQLException, so the is*Driver wrappers below throw instead of returning
	 * false.
	 */
	private static int isDriver(Object name)    throws SQLException
    {
		String driver = null;
		if (name instanceof String) {
			driver = (String) name;
		}

		if(driver.contains("mysql")==true)
			return MYSQL_DRIVER;
		if(driver.contains("oracle")==true)
			return ORACLE_DRIVER;
		if(driver.contains("sqlserver")==true)
			return SQLSERVER_DRIVER;
		if(driver.contains("db2")==true)
			return DB2_DRIVER;
		throw new SQLException("No Driver known by name "+name);
    }
	
	/**
	 * MySQL is the driver treated as the default here.
	 */
	public static boolean isDefaultDriver(Object driver) throws SQLException {
		return isDriver(driver) == MYSQL_DRIVER;
	}

	public static boolean isOracleDriver(Object driver) throws SQLException {
		return isDriver(driver) == ORACLE_DRIVER;
	}

	public static boolean isSQLServerDriver(Object driver) throws SQLException {
		return isDriver(driver) == SQLSERVER_DRIVER;
	}

	public static boolean isDB2Driver(Object driver) throws SQLException {
		return isDriver(driver) == DB2_DRIVER;
	}
	
	/**
	 * Returns null when the product has no query or an empty one; an unknown product throws Error
	 * even though the method declares SQLException.
	 */
	public static String getConnValidationQuery(String productName) throws SQLException
	{
		if (! checkProductNameExists(productName)) {
			throw new Error(NO_JDBC_DRIVER_FOUND + productName);
		} else {
			String validationQuery = (String) connValidationQueries.getProperty(productName);
			if ((validationQuery == null) || (validationQuery.equals(""))) {
				return null;
			} else {
				return validationQuery;
			}
		}
    }
	
	/**
	 * Case-sensitive substring search over the known failure texts. For example,
	 * "...Communications link failure..." matches the MySQL entry and returns true.
	 */
	public static boolean isCommsFailureMessage(String sqlExceptionMsg)
	{
		for (int i = 0; i < commsFailureMessagesListSize; i++)
		{
			if (sqlExceptionMsg.contains(commsFailureMessagesList.get(i)))
			{
				return true;
			}
		}
		
		// Return false if doesn't contain any of the messages.
		return false;
	}

}

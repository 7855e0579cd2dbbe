/*
 * Provides static JDBC helpers: the static initializer loads a driver-class table and a
 * validation-query table from JDBCDrivers, both keyed by the product name that getProductName
 * takes from a JDBC URL. getConnection uses that key to configure a commons-dbcp BasicDataSource,
 * opens and closes one connection as a test, then returns a fresh one. Query results become
 * Vectors of Properties, one per row, with each column turned into text by getTypedColumnValue
 * according to its java.sql.Types code. Other helpers classify a driver string by substring,
 * recognise communication-failure messages, and close JDBC resources while logging errors instead
 * of throwing them.
 */
package com.fenlefen.common.db;

import com.fenlefen.circuit.Util;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.el.PropertiesResolver;
import com.fenlefen.store.system.JDBCDrivers;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.dbcp.BasicDataSource;

public class DbUtility {
	
	
	/**
	 * Read once at class load from the system property of the same name, defaulting to false; when
	 * true, SQL NULL values from the String-returning types are stored as "" instead of being left
	 * out of the row.
	 */
	static boolean ALLOW_NULL_VALUES_FROM_DB;

	/**
	 * Both tables are keyed by product name, such as the "mysql" in "jdbc:mysql:..."; the first
	 * holds driver class names and the second holds connection validation queries.
	 */
	private static Properties jdbcDrivers;
	private static Properties connValidationQueries;
	
	private static String NO_JDBC_DRIVER_FOUND = "No JDBC Driver found for the name: ";
	public static final String DEFAULT_DATABASE_CONNECTION = "Default Database Connection";
	private static String COLON = ":";
	
	private static List<String> commsFailureMessagesList = new ArrayList<String>();
	/**
	 * Cached after the list is filled in the static initializer; isCommsFailureMessage scans only
	 * this many entries.
	 */
	private static int commsFailureMessagesListSize = 0;
	
	public static final String MYSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE = "Communications link failure";
	public static final String ORACLE_CONNECTION_COMMUNICATIONS_LINK_FAILURE = "ORA-01034: ORACLE not available";
	public static final String MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE1 = "Connection reset by peer: socket write error";
	public static final String MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE2 = "Error establishing socket";
	public static final String DB2_CONNECTION_COMMUNICATIONS_LINK_FAILURE = "Communication link failure";
	
	/**
	 * Maps java.sql.Types codes to their constant names for debug logging; it starts empty and
	 * loadColumnTypes fills it on first debug use.
	 */
	static Hashtable<Integer, String> columnTypes;
	
	static {
		// whenever the DbUtility is loaded it registers the PropertiesResolver
		PropertiesResolver.register();      

		ALLOW_NULL_VALUES_FROM_DB = Util.toBoolean(System.getProperty("ALLOW_NULL_VALUES_FROM_DB", "false"));
		
		commsFailureMessagesList.add(MYSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE);
		commsFailureMessagesList.add(ORACLE_CONNECTION_COMMUNICATIONS_LINK_FAILURE);
		commsFailureMessagesList.add(MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE1);
		commsFailureMessagesList.add(MSSQL_CONNECTION_COMMUNICATIONS_LINK_FAILURE2);
		commsFailureMessagesList.add(DB2_CONNECTION_COMMUNICATIONS_LINK_FAILURE);
		
		commsFailureMessagesListSize = commsFailureMessagesList.size();
		
		try {
			jdbcDrivers = JDBCDrivers.getJdbcDrivers();
			connValidationQueries = JDBCDrivers.getConnValidationQueries();
	    } catch (Exception exp) {
			// A failure to load either table becomes an Error, so the class fails to initialise
			// and cannot be used.
			throw new Error(exp);
    	}
		
		columnTypes = new Hashtable<Integer, String>();
	}

	public static boolean checkProductNameExists(String productName) {
		// Returns false rather than throwing when the table is absent or empty; the key lookup is
		// case-sensitive, unlike the equalsIgnoreCase match in getConnection.
		if (jdbcDrivers == null || jdbcDrivers.isEmpty()) {
			return false;
		}
		
		return jdbcDrivers.containsKey(productName);
	}
	
	public static String getJDBCDriver(String productName) {
		// Both an unknown product and an empty driver entry throw Error, not SQLException, so
		// catch blocks for SQLException will not see them.
		if (!checkProductNameExists(productName)) {
			throw new Error (NO_JDBC_DRIVER_FOUND + productName);
		}
		
		String driver = jdbcDrivers.getProperty(productName);
		if (driver == null || driver.equals("")) {
			throw new Error (NO_JDBC_DRIVER_FOUND + productName);			
		}
		return driver;
	}
	
	/**
	 * Checks case-sensitive substrings in a fixed order and returns the first hit: "mysql" 0,
	 * "oracle" 1, "sqlserver" 2, "db2" or "derby" 3, "mariadb" 4. A string containing both "mysql"
	 * and "mariadb" therefore gives 0, and an unmatched string throws SQLException.
	 */
	private static int isDriver(Object name) throws SQLException {
		String driver = null;
		if (name instanceof String) {
			driver = (String) name;
		}

		if (driver.contains("mysql")) {
			return 0;
		}
		if (driver.contains("oracle")) {
			return 1;
		}
		if (driver.contains("sqlserver")) {
			return 2;
		}

		if (driver.contains("db2")) {
			return 3;
		}
		
		// derby is treated like DB2
		if (driver.contains("derby")) {
			return 3;
		}

		if (driver.contains("mariadb")) {
			return 4;
		}
		
		throw new SQLException("No Driver known by name " + name);
	}

	public static boolean isDefaultDriver(Object name) throws SQLException {
		return isDriver(name)==0;
	}

	public static boolean isOracleDriver(Object name) throws SQLException {
		return isDriver(name)==1;
	}

	public static boolean isSQLServerDriver(Object name) throws SQLException {
		return isDriver(name)==2;
	}

	public static boolean isDB2Driver(Object name) throws SQLException {
		return isDriver(name)==3;
	}

	public static boolean isMariaDBDriver(Object name) throws SQLException {
		return isDriver(name)==4;
	}

	/**
	 * Unlike getJDBCDriver, a missing or empty query returns null; getConnection passes that null
	 * to setValidationQuery.
	 */
	public static String getConnValidationQuery(String productName) throws SQLException {
		
		if (!checkProductNameExists(productName)) {
			throw new Error (NO_JDBC_DRIVER_FOUND + productName);
		}
		
		String validationQuery = connValidationQueries.getProperty(productName);
		if (validationQuery == null || validationQuery.equals("")) {
			return null;
		}
		
		return validationQuery;
	}
	
	/**
	 * Matches when any known failure text appears anywhere in the message; the message must not be
	 * null.
	 */
	public static boolean isCommsFailureMessage(String sqlExceptionMsg) {
		
		for (int i = 0; i < commsFailureMessagesListSize; i++) {
			if (sqlExceptionMsg.contains(commsFailureMessagesList.get(i))) {
				return true;
			}
		}
		return false;
	}

	public static Connection getConnection(String dburl,
										   String dbuser,
										   String dbpass
                                           ) throws SQLException,IllegalArgumentException {

		// A URL that getProductName rejects is reported as an IllegalArgumentException with no
		// message.
		String productName = getProductName(dburl);
		if (productName == null) {
			throw new IllegalArgumentException();
		}
		Trace.debug("The DbDriver productName from the URL is " + productName);
		BasicDataSource ds = new BasicDataSource();
		
		String query = getConnValidationQuery(productName);
		ds.setValidationQuery(query);
		// testOnBorrow makes the pool run the validation query each time a connection is borrowed.
		ds.setTestOnBorrow(true);
		
		// No idle connections are kept, so closing a borrowed connection closes it physically.
		ds.setMaxIdle(0);
		
		Properties jdbcDrivers = JDBCDrivers.getJdbcDrivers();
		Set<Object> keys = jdbcDrivers.keySet();
		Iterator<Object> itr = keys.iterator();
		String providerName = null;
		// test the connection by creating a connection
		while (itr.hasNext()) {
			providerName = (String) itr.next();
			// Provider keys are matched case-insensitively here, but getJDBCDriver then looks up
			// the key as stored.
			if (providerName.equalsIgnoreCase(productName)) {
				ds.setUsername(dbuser);
				ds.setPassword(dbpass);
				ds.setUrl(dburl);
				String driverClass = getJDBCDriver(providerName);
				ds.setDriverClassName(driverClass);
				// Opening and closing one connection makes a bad URL, bad credentials or a bad
				// driver class fail here with SQLException; because maxIdle is 0, the test
				// connection is discarded.
				ds.getConnection().close();
			}
		}
		// The caller owns the returned connection and must close it, for example through
		// closeConnection.
		return ds.getConnection();
	}
	
	public static String getProductName(String url)  {

		Trace.debug("Retrieving the productName from the jdbc url of database " + url);
		
		if (!url.toLowerCase().startsWith("jdbc:")) {
			Trace.fatal("Invalid JDBC URL configured for connection, url does not start with 'jdbc:' : " + url);
			return null;
		}
		
		int secondColonIndex = url.indexOf(COLON, 5);
		
		String product = null;
		if (secondColonIndex == -1) {
			Trace.fatal("Invalid JDBC URL configured for connection: " + url);
			return null;
		} else {
			product = url.substring(5, secondColonIndex);
		}

		checkProductNameExists(product);
		return product;
	}
	
	/**
	 * Handles generic result sets
	 * 
	 * @param resultSet
	 * @return
	 * @throws SQLException
	 */
	public static Vector<Properties> handleResultSet(ResultSet resultSet) throws SQLException {

		Vector<Properties> results = new Vector<Properties>();
		ResultSetMetaData meta = resultSet.getMetaData();
		int columns = meta.getColumnCount();
		// The array is sized columns+1 so the 1-based JDBC indexes can be used directly, with slot
		// 0 left unused; column labels (aliases) are used and trimmed.
		String[] columnNames  = new String[columns + 1];
		for (int i=1; i<=columns; i++) {
			columnNames[i] = meta.getColumnLabel(i).trim();
		}
		
		while (resultSet.next()) {
			// On an exact-key miss, getProperty scans keys linearly ignoring case, so
			// getProperty("NAME") finds a column labelled "name"; when keys differ only in case,
			// the first one enumerated wins.
			Properties result = new Properties() {
				private static final long serialVersionUID = 1709516636445993318L;

				@Override
				public String getProperty(String key) {
					String value = super.getProperty(key);
					if (value == null) {
						// search for case insensitive version
						Enumeration<?> names = propertyNames();
						while(names.hasMoreElements()) {
							String name = (String)names.nextElement();
							if (key.equalsIgnoreCase(name)) {
								return super.getProperty(name);
							}
						}
					}
					return value;
				}
			};
			for (int i=1; i <= columns; i++) {
				String value = getColumnValue(resultSet, meta.getColumnType(i), i);
				// With the flag off, a NULL column is left out of the row; columns with the same
				// label overwrite each other, and the later column wins.
				if (value == null && ALLOW_NULL_VALUES_FROM_DB) {
					value = "";
				}
				// do not set property if value is null
				if (value != null) {
					result.setProperty(columnNames[i], value);
				}
			}
			results.add(result);
		}

		return results;
	}
	
	/**
	 * Loads all the types and populates the HashTable with their names
	 * to facilitate better debugging.
	 * 
	 */
	protected static void loadColumnTypes() {
		
		Class types = java.sql.Types.class ;
		
		Field fields[] = types.getFields() ;
		for( int i = 0 ; i < fields.length ; i ++ ) {
			String name = fields[i].getName() ;
			Class typeClass = fields[i].getType() ;
			String fieldType = typeClass.getName() ;
			if( fieldType.equals( "int" ) ) {
				try {
					int value = fields[i].getInt(null) ;
					columnTypes.put( new Integer( value ) , name) ;
				}
				catch( IllegalAccessException e ) {
					/* try the next one */
				}
			}
		}
	}
	
	/**
	 * Returns the string value of a column.
	 * 
	 */
	public static String getColumnValue(ResultSet resultSet, int columnType, int index) throws SQLException {
		Object ret = getTypedColumnValue(resultSet, columnType, index) ;
		return ret != null ? ret.toString() : null ;
	}
	
	
	public static Object getTypedColumnValue(ResultSet resultSet, int columnType, int index) throws SQLException {
		
		if( resultSet == null ) {
			Trace.error( "getColumnValue could not be executed. ResultSet is empty." ) ;
		}
		
		if( Trace.isDebugEnabled() ) {
			if( columnTypes.isEmpty() ) loadColumnTypes() ;
			Trace.debug("Processing column of type: " + columnTypes.get( new Integer( columnType ) )) ;
		}
		
		// Each branch calls the getter that matches the SQL type and returns a boxed value, which
		// getColumnValue turns into text with toString; a TIMESTAMP therefore becomes epoch
		// milliseconds such as "1000", not a formatted date.
		switch( columnType ) {
			// NVARCHAR, VARCHAR, and LONGVARCHAR
			// All of these can simply be treated as strings
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
				return resultSet.getString(index); 
			
			// CHAR values are trimmed of their padding
			case java.sql.Types.CHAR:
				// Fixed-width padding is trimmed, so "ab   " becomes "ab".
				return resultSet.getString(index) != null ? resultSet.getString(index).trim() : null ;
			
			// Per JDBC, the primitive getters used for BIT and the integer and floating types
			// return false or 0 for SQL NULL, so these types never yield null.
			case java.sql.Types.BIT:
				return resultSet.getBoolean(index) ;
				
			// SMALLINT and TYNYINT
			// These are types for which a short value is retrieved
			case java.sql.Types.SMALLINT:
			case java.sql.Types.TINYINT:
				return resultSet.getShort(index) ;
			
			case java.sql.Types.BINARY :
			case java.sql.Types.VARBINARY :
			case java.sql.Types.LONGVARBINARY :
				byte[] bytes = resultSet.getBytes(index);
				// The bytes are decoded with the platform default charset.
				return bytes != null ? new String(bytes) : null;

			case java.sql.Types.BIGINT:
				return resultSet.getLong(index) ;
			
			// INTEGER
			case Types.INTEGER:
				return resultSet.getInt(index) ;
			
			// REAL is retrieved as a float value
			case java.sql.Types.REAL:
				return resultSet.getFloat(index) ;

			// FLOAT and DOUBLE are retrieved as double values
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				return resultSet.getDouble(index) ;
			
			// DECIMAL and NUMERIC are BigDecimal values
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				return resultSet.getBigDecimal(index) ;
			
			// TIMESTAMP
			case java.sql.Types.TIMESTAMP:
				// DATE is read through getTimestamp as well; all three temporal types are returned
				// as epoch milliseconds in a Long.
				return resultSet.getTimestamp(index) == null ? null : resultSet.getTimestamp(index).getTime() ;
			// DATE
			case java.sql.Types.DATE:
				return resultSet.getTimestamp(index) == null ? null : resultSet.getTimestamp(index).getTime() ;
	
			// TIME
			case java.sql.Types.TIME:
				return resultSet.getTime(index) == null ? null : resultSet.getTime(index).getTime() ;

			// LOB BLOB types.
			case java.sql.Types.BLOB :
				InputStream is = null;
				try {					
					Trace.debug( "Processing blob" ) ;
					// The whole BLOB is read into memory in 1024-byte chunks and decoded with the
					// default charset; a null BLOB or a read error is logged, then the break leads
					// to a null return.
					Blob blob = resultSet.getBlob(index) ;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					is = blob.getBinaryStream();
					byte[] buff = new byte[1024];
					int len = 0;
		
					while ((len = is.read(buff)) > 0) {
						bos.write(buff, 0, len);
					}
					return bos.toString();
				}
				catch( Exception exp ) {
					
					Trace.error( exp) ;
				}finally
                {
                	org.apache.commons.io.IOUtils.closeQuietly(is);
                }
				break ;
			
			case java.sql.Types.CLOB :
				BufferedReader br = null;
				try {
					Trace.debug( "Processing clob" ) ;					
					Clob clob = resultSet.getClob(index) ;
					StringBuffer strOut = new StringBuffer();
					char[] aux = new char[1024];
					int n;

					// The CLOB is read as characters, so no charset decoding takes place; failures
					// are logged and return null, the same way as for BLOB.
					br = new BufferedReader(clob.getCharacterStream());
					while ((n = br.read(aux)) != -1) {
						strOut.append(aux, 0, n);
					}					
					return strOut.toString();
				}
				catch( Exception exp ) {
					Trace.error( exp) ;
				}
				finally{
                    org.apache.commons.io.IOUtils.closeQuietly(br);
                }
				
				break ;
	
			// Unlisted types, such as BOOLEAN, fall back to getObject().toString() and are logged
			// at error level.
			default :
				Trace.error( "unknown column type in DbConnection.getColumnValue: " +
						columnType + ", defaulting to toString of value") ;
				Object obj = resultSet.getObject(index);
				return obj != null ? obj.toString() : null;
		}
		return null ;
	}

	/**
	 * Each row becomes a Properties with one entry mapping the name column's value to the value
	 * column's value; a row whose name or value is null still adds an empty Properties, so the
	 * result size equals the row count.
	 */
	public static Vector<Properties> handleAttributesAsRows(ResultSet resultSet) throws FenlefenException {

		try {
			Vector<Properties> results = new Vector<Properties>();
			ResultSetMetaData meta = resultSet.getMetaData();
			int columns = meta.getColumnCount();
			if (columns > 2) {
				Trace.debug("The query returns more than two columns the attribute name column will be AttribName and the attribute value will be AttribValue");
			}
			int attribNameIndex = 1;
			int attribValueIndex = 2;
			// The positions default to columns 1 and 2; a column named AttribName or AttribValue,
			// compared without case by column name rather than label, replaces the default.
			for (int i=1; i<=columns; i++) {
				String columnName = meta.getColumnName(i).trim();
				if (columnName.equalsIgnoreCase("AttribName")) {
					attribNameIndex = i;
				} else if (columnName.equalsIgnoreCase("AttribValue")) {
					attribValueIndex = i;
				}
			}
			// The column types are looked up once, outside the row loop, because every row uses
			// the same two columns.
			int attribNameColumnType = meta.getColumnType(attribNameIndex);
			int attribValueColumnType = meta.getColumnType(attribValueIndex);
			while (resultSet.next()) {
				Properties props = new Properties();
				String attribName = getColumnValue(resultSet, attribNameColumnType, attribNameIndex);
				String attribValue = getColumnValue(resultSet, attribValueColumnType, attribValueIndex);
				if (attribValue == null && ALLOW_NULL_VALUES_FROM_DB) {
					attribValue = "";
				}
				if (attribValue != null && attribName != null) {
					props.setProperty(attribName, attribValue);
				}
				results.add(props);
			}
	
			return results;
		} catch (SQLException exp) {
			Trace.debug( exp ) ;			
			// Only the SQLException message is kept in the wrapper; the full exception is logged
			// at debug level only.
			throw new FenlefenException("Error handling result set in handleAttributesAsRows " + exp.getMessage());	
		}
	}
	/**
	 * Unlike the other members, this is an instance method; neither the statement nor its result
	 * set is closed here, so the caller keeps ownership of both.
	 */
	public Vector<Properties> executeQuery(PreparedStatement statement ) throws FenlefenException, IOException {
        try {
                return handleResultSet(statement.executeQuery());
        } catch (SQLException exp) {
                Trace.debug( exp ) ;
                throw new FenlefenException("Error querying database: " + exp.getMessage());
        }
	}
	/**
	 * The close helpers accept null and log failures instead of throwing, so they can run in
	 * finally blocks without hiding an earlier exception.
	 */
	public static void closeStatement( Statement statement ) {
		try {
			if( statement != null ) statement.close() ;
		}
		catch( Exception exp ) {
			Trace.error("Problem closing SQL statement: " + exp.toString());
		}
	}
	public static void closeResultSet(ResultSet res) {
		try {
			if( res != null ) res.close() ;
		} catch (Exception exp) {
			Trace.error("Problem closing result set " + exp.toString());
		}
	}
	public static void closeConnection( Connection con ) {
		try {
			if (con != null) {
				// Per JDBC, turning auto-commit back on during a transaction commits it, so
				// uncommitted work is committed before the close.
				if( !con.getAutoCommit() ) {
					con.setAutoCommit( true ) ;
				}
				con.close() ;
			}
		} catch (Exception exp) {
			Trace.error("Problem closing database connection: " + exp.getMessage());
		}
	}
}

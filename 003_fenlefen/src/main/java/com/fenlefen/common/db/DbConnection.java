package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.timezone.TimezoneSpecifier;
import com.fenlefen.common.db.timezone.TimezoneSpecifierFactory;
import com.fenlefen.el.PropertiesResolver;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.store.system.JDBCDrivers;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DbConnection {

	/**
	 * Read once at class load from the system property of the same name; parsed by getBooleanValue
	 * below.
	 */
	static boolean ALLOW_NULL_VALUES_FROM_DB = false;
	static {
		ALLOW_NULL_VALUES_FROM_DB = getBooleanValue(System.getProperty("ALLOW_NULL_VALUES_FROM_DB", "false"));
	}
	/**
	 * Accepts y, 1, yes, t, true or on in any case; null and every other value give false.
	 */
	public static boolean getBooleanValue(String str) {
		if (str != null) {
			if (
				str.equalsIgnoreCase("y") ||
				str.equalsIgnoreCase("1") ||
				str.equalsIgnoreCase("yes") ||
				str.equalsIgnoreCase("t") ||
			    str.equalsIgnoreCase("true") ||
			    str.equalsIgnoreCase("on")
			    )
				return true;
		}
		return false;
	}

     static {PropertiesResolver.register();}
	
	/** Connection Attributes */	
	protected String jdbcDriver;
	
	/* User Name for database server */
	private String userName;
	
	/** Name of the database product derived from the JDBC Connection URL*/
	protected String productName;
	
	/** Unique name for each database connection.*/
	protected String databaseConnectionName;
	
	/** Properties object to hold JDBC Driver information for the corresponding productname */
	protected Properties jdbcDrivers; 
	
	private BasicDataSource dataSource;
	
	private boolean timezoneAware;
	private TimezoneSpecifier tzSpecifier;

	/**
	 * Every numeric and boolean key must be present with exactly the boxed type cast here, or the
	 * cast or unboxing throws.
	 */
	public DbConnection(Map props, String driverClassName) throws SQLException {
		
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName(driverClassName);
		ds.setUsername((String)props.get("username"));
		ds.setPassword((String)props.get("password"));
		ds.setUrl((String)props.get("url"));
		
		productName = getProductName((String)props.get("url"));
		
		ds.setInitialSize(((Integer)props.get("initialSize")).intValue());
		ds.setMaxActive(((Integer)props.get("maxActive")).intValue());
		ds.setMaxIdle(((Integer)props.get("maxIdle")).intValue());
		ds.setMinIdle(((Integer)props.get("minIdle")).intValue());
		ds.setMaxWait(((Long)props.get("maxWait")).longValue());
		ds.setTimeBetweenEvictionRunsMillis(((Long)props.get("timeBetweenEvictionRunsMillis")).longValue());
		ds.setNumTestsPerEvictionRun(((Integer)props.get("numTestsPerEvictionRun")).intValue());
		// The configured value is multiplied by 1800 before use, e.g. 1000 becomes 1,800,000 ms
		// (30 minutes).
		ds.setMinEvictableIdleTimeMillis(((Long)props.get("minEvictableIdleTimeMillis")).longValue() * 60 * 30);
		ds.setPoolPreparedStatements(((Boolean)props.get("setPoolPreparedStatements")).booleanValue());
		ds.setValidationQuery(DbUtility.getConnValidationQuery(productName));
		// With the validation query set, each borrowed connection is validated before it is handed
		// out.
		ds.setTestOnBorrow(true);
	
		// See if we can get a connection from the pool.
		// If not, an exception is thrown instead of the 
		// exception being thrown later in the call to getConnection().
		ds.getConnection().close();
		
		// Assigned only after the test connection succeeded, so a failed constructor leaves no
		// pool behind in this object.
		this.dataSource = ds; 
		
	}
	
	/**
	 * Leaves every field unset; close() checks dataSource for null.
	 */
	protected DbConnection() { 	
	}

	public DbConnection(Entity conf, PasswordCipher cipher) throws GeneralSecurityException, SQLException, EntityStoreException {
		databaseConnectionName = conf.getStringValue("name");
		Trace.debug("Setting up datasource for DB Connection: " + databaseConnectionName);

		TraceEntity.trace(conf, 5);
		
		userName = conf.getStringValue("username");
   		byte[] passwd = conf.getBinaryValue("password");
		passwd = cipher.decrypt(passwd);
		// A null or empty decrypted password yields an empty string.
		String password = "";
		if (passwd != null && passwd.length > 0)
			password = new String(passwd);
		String url = conf.getStringValue("url");
		
		// get the productName of the database from the URL.
		productName = getProductName(url);
		Trace.debug("The DbDriver productName from the URL is " + productName);

		jdbcDriver = DbUtility.getJDBCDriver(productName);
	
		int initialSize = conf.getIntegerValue("initialSize");
		int maxActive = conf.getIntegerValue("maxActive");
		int maxIdle = conf.getIntegerValue("maxIdle");
		int minIdle = conf.getIntegerValue("minIdle");
		long maxWait = conf.getLongValue("maxWait");
		long timeBetweenEvictionRunsMillis =
			conf.getLongValue("timeBetweenEvictionRunsMillis");
		int numTestsPerEvictionRun = conf.getIntegerValue("numTestsPerEvictionRun");
		long minEvictableIdleTimeMillis = conf.getLongValue("minEvictableIdleTimeMillis");
		
		timezoneAware = conf.getBooleanValue("timezoneAware");
		boolean setPoolPreparedStatements = conf.getBooleanValue("setPoolPreparedStatements");
		
		BasicDataSource ds = new BasicDataSource();
		String query = DbUtility.getConnValidationQuery(productName); 
		ds.setValidationQuery(query);
		ds.setTestOnBorrow(true);
		
		jdbcDrivers = JDBCDrivers.getJdbcDrivers();
		
		Set keys = jdbcDrivers.keySet();
		
		// configure the pool for the known driver matching the productName
		Iterator itr = keys.iterator();
		String providerName = null;
		while(itr.hasNext()) {
			providerName = (String)itr.next();
			if (providerName.equalsIgnoreCase(productName)) {
				ds.setUsername(userName);
				ds.setPassword(password);
				ds.setUrl(url);
				String driverClass = DbUtility.getJDBCDriver(providerName);
				ds.setDriverClassName(driverClass); 
				
				ds.setInitialSize(initialSize);
				ds.setMaxActive(maxActive);
				ds.setMaxIdle(maxIdle);
				ds.setMinIdle(minIdle);
				ds.setMaxWait(maxWait);
				ds.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
				ds.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
				// Same 1800 multiplier as in the Map constructor.
				ds.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis * 60 * 30);
				ds.setPoolPreparedStatements(setPoolPreparedStatements);
			
				// See if we can get a connection from the pool.
				// If not, an exception is thrown instead of the 
				// exception being thrown later in the call to getConnection().
				ds.getConnection().close();
				
				this.dataSource = ds;
				
				Trace.debug("DB Connection successfully loaded: " + driverClass);
			}
		}

		// Runs after the pool is set up; tzSpecifier stays null when timezoneAware is false, and
		// getConnection then skips setting the timezone.
		if (timezoneAware)
			tzSpecifier = TimezoneSpecifierFactory.createTimezoneSpecifier(this);
 	}
	
	/**
	 * Creates a Connection for the given database URL and credentials.
	 */
	public static Connection getConnection(String dburl, String dbuser, String dbpass) throws SQLException {
		
		// Each call builds a new BasicDataSource and returns a connection borrowed from it.
		String productName = getProductName(dburl);
		Trace.debug("The DbDriver productName from the URL is " + productName);

		DbUtility.getJDBCDriver(productName);
		
		BasicDataSource ds = new BasicDataSource();
		String query = DbUtility.getConnValidationQuery(productName); 
		ds.setValidationQuery(query);
		ds.setTestOnBorrow(true);
		
		// No idle connections are kept, so closing a borrowed connection closes it physically.
		ds.setMaxIdle(0);
		
		Properties jdbcDrivers = JDBCDrivers.getJdbcDrivers();
		
		Set keys = jdbcDrivers.keySet();
		
		// configure the data source for the known driver matching the productName
		Iterator itr = keys.iterator();
		String providerName = null;
		while(itr.hasNext()) {
			providerName = (String)itr.next();
			if (providerName.equalsIgnoreCase(productName)) {
				ds.setUsername(dbuser);
				ds.setPassword(dbpass);
				ds.setUrl(dburl);
				String driverClass = DbUtility.getJDBCDriver(providerName);
				ds.setDriverClassName(driverClass); 
			
				// See if we can get a connection from the pool.
				// If not, an exception is thrown instead of the 
				// exception being thrown later in the call to getConnection().
				ds.getConnection().close();
				
			}
		}
		
		return ds.getConnection();
			
	}

	/** Closes the Pool. */
	public void close() throws SQLException {
		if (dataSource != null) 
			dataSource.close();
	}
	
	/**
	 * Gets the productname from the JDBC Url.
	 */
	public static String getProductName(String url) {

		// The product is the text between the first and second colon: "jdbc:oracle:thin:@h" gives
		// "oracle". The url must not be null.
		Trace.debug("Retrieving the productName from the jdbc url of database " + url);
		String colon = ":";
		int firstIndex = url.indexOf(colon);
		int secondIndex = url.indexOf(colon, firstIndex+1);
		String product = null;
		
		// Also reached when the url has no colon at all; null is returned and a fatal trace is
		// written.
		if(secondIndex == -1) {
			product = url.substring(firstIndex+1);
			Trace.fatal("Invalid JDBC URL configured for connection: " + url);
			return null;
		}
		else
			product = url.substring(firstIndex+1, secondIndex);
		
		DbUtility.checkProductNameExists(product);
		return product;
	}
 	
	/** Gets the Connection from the Datasource. */
	public Connection getConnection() throws SQLException {
		
		Connection connection = dataSource.getConnection();
		// Applied on every borrow, not once per physical connection.
		if (tzSpecifier != null) {
			try {
				tzSpecifier.setTimezone(connection);
			} catch (SQLException ex) {
				try {
					connection.close();
				} catch (SQLException closeEx) {
					ex.addSuppressed(closeEx);
				}
				throw ex;
			}
		}
		if (Trace.isVerboseEnabled())
			Trace.verbose("DataSource" + " " +
						  "after getConnection" + " " +
						  "{" +
						  "numActive = " + dataSource.getNumActive() +
						  ", numIdle = " + dataSource.getNumIdle() +
						  "}"
						  );
		return connection;
	}

	/**
	 * The message is ignored and a pooled connection is returned.
	 */
	public Connection getConnection(Message m) throws SQLException {
		return getConnection();
	}

	public DBConnectionParams getDbConnectionParams(){

		DBConnectionParams dbConnectionParams = new DBConnectionParams(jdbcDriver, dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword());
		if (dbConnectionParams != null)
			return dbConnectionParams;
		return null;
	}

	/**
	 * Handles the ResultSet object and places the rows retrieved into a Vector object. Each row is represented as a Properties object.
	 * The column names are used as the property keys (looked up case-insensitively) and every column value is stored as a String.
	 * @param resultSet the database ResultSet to handle.
	 * @return the Vector of rows.
	 * @throws SQLException when a error occurs with the ResultSet methods such as getColumnType,
	 * getColumnName, getString,...
	 */	
	public Vector<Properties> handleResultSet(ResultSet resultSet) throws SQLException {
		
		// Values are stored as strings; dates and times appear as epoch milliseconds, e.g.
		// "1700000000000".
		Vector results = new Vector();
		ResultSetMetaData meta = resultSet.getMetaData();
		int columns = meta.getColumnCount();
		
		// To make a fast lookup in getting the column name for the property value, a serparate array is maintained.
		String[] columnNames = new String[columns + 1];

		for (int i = 1; i <= columns; i++) {
			columnNames[i] = meta.getColumnName(i).trim();
		}
		
		while (resultSet.next()) {

			// Exact-key lookup first, then a linear case-insensitive scan; if two keys differ only
			// in case, the first one enumerated wins.
			Properties result = new Properties() {
				private static final long serialVersionUID = 1709516636445993318L;

				public String getProperty(String key) {
					String value = super.getProperty(key);
					
					if (value == null) {
						Enumeration names = propertyNames();
						while (names.hasMoreElements()) {
							String name = (String)names.nextElement();
							if (key.equalsIgnoreCase(name)) {
								return super.getProperty(name);
							}
						}
						
					}
					
					return value;
				}
				
			};
			
			for (int i = 1; i <= columns; i++) {
				String value = getColumnValue(resultSet, meta.getColumnType(i), i);
				// A NULL column becomes "" only when ALLOW_NULL_VALUES_FROM_DB is set; otherwise
				// the key is left out of the row.
				if (value == null && ALLOW_NULL_VALUES_FROM_DB)
					value = "";
				if (value != null) {
					// If two columns share a name, the later column overwrites the earlier value.
					result.setProperty(columnNames[i], value);
				}
			}
			
			results.add(result);
		}
		
		return results;
	}
	
	/**
	 * Maps java.sql.Types constants to their field names; it is used only for the debug trace and
	 * filled on first use.
	 */
	static Hashtable columnTypes = new Hashtable();
	
	/**
	 * Reflects over the public int fields of java.sql.Types, e.g. 4 maps to "INTEGER".
	 */
	private static void loadColumnTypes() {
		Class c = Types.class;
		Field[] publicFields = c.getFields();
		for (int i=0; i< publicFields.length; i++) {
			String fieldName = publicFields[i].getName();
			Class typeClass = publicFields[i].getType();
			String fieldType = typeClass.getName();
			if (fieldType.equals("int") == true) {
				try {
					int value = publicFields[i].getInt(null);
					columnTypes.put(new Integer(value), fieldName);
				} catch (IllegalAccessException e) {
					//In case we don't have access, we simply do not map the name to the number.
				}
			}
		}
	}
	/**
	 * The method returns the value of the column as a String.
	 * @param columnType the type of the sql column
	 * @param index the index of the column in the Resultset being retrieved
	 * @return a String containing the value of specific column, or null
	 * @throws SQLException when accessing the Resultset object
	 */
	public String getColumnValue(ResultSet resultSet, int columnType, int index) throws SQLException {
		Object ret = getTypedColumnValue(resultSet, columnType, index);
		if (ret != null) return ret.toString();
		return null;
	}
	
	/**
	 * The method returns the correct typed value for the column index.
	 * @param columnType the type of the sql column
	 * @param index the index of the column in the Resultset being retrieved
	 * @return an Object containing the value of specific column
	 * @throws SQLException when accessing the Resultset object
	 */
	public Object getTypedColumnValue(ResultSet resultSet, int columnType, int index) throws SQLException {
		Object value = null;
		if (resultSet == null){
			Trace.error("getColumnValue could not be executed. ResultSet is empty.");
		}
		if (Trace.isDebugEnabled()) {
			// Filled only when debug tracing is on, since the name is used only in the trace line.
			if (columnTypes.isEmpty() == true) {
				loadColumnTypes();
			}
			Trace.debug("Processing column of type: "+columnTypes.get(new Integer(columnType)));
		}
		switch(columnType) {
		case Types.LONGVARBINARY :
		case Types.VARBINARY : 
		case Types.BINARY:{
			// Binary columns are decoded as text in the platform default charset.
			byte[] bytes = resultSet.getBytes(index);
			value = bytes != null ? new String(bytes) : null;
			break;
		}
		case Types.DECIMAL : {
			value = resultSet.getBigDecimal(index);
			break;
		}
		case Types.BIT : {
			// For the primitive getters below, SQL NULL comes back as false or 0, so these columns
			// never yield null.
			boolean data = resultSet.getBoolean(index);
			value = new Boolean(data);
			break;
		}
		case Types.SMALLINT : {
			short data = resultSet.getShort(index);
			value = new Short(data);
			break;
		}
		// TINYINT is read as a short.
		case Types.TINYINT : {
			short data = resultSet.getShort(index);
			value = new Short(data);
			break;
		}
		case Types.INTEGER : {
			int data = resultSet.getInt(index);
			value = new Integer(data);
			break;
		}
		case Types.CHAR : {
			// CHAR values are trimmed to drop padding; VARCHAR values below are returned
			// untrimmed.
			value = resultSet.getString(index) != null ? resultSet.getString(index).trim() : null;
			break;
		}
		case Types.NUMERIC : {
			value = resultSet.getBigDecimal(index);
			break;
		}
		case Types.REAL: {
			Float data = resultSet.getFloat(index);
			value = data;
			break;
		}
		case Types.FLOAT:
		case Types.DOUBLE: {
			double data = resultSet.getDouble(index);
			value = new Double(data);
			break;
		}
		case Types.BIGINT: {
			long data = resultSet.getLong(index);
			value = new Long(data);
			break;
		}
		case Types.NVARCHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR: {
			String data = resultSet.getString(index);
			value = data;
			break;
		}
		case Types.DATE : {
			// Read as a timestamp and returned as epoch milliseconds; the java.sql.Date wrapper
			// does not change the millisecond value.
			java.sql.Timestamp dateTs = resultSet.getTimestamp(index);
			if (dateTs != null) {
				java.sql.Date sqlDate = new java.sql.Date(
						dateTs.getTime());
				value = new Long(sqlDate.getTime());
			}
			break;
		}
		case Types.TIME : {
			java.sql.Time time = resultSet.getTime(index);
			if (time != null)
				value = new Long(time.getTime());
			break;
		}
		case Types.TIMESTAMP: {
			java.sql.Timestamp ts = resultSet.getTimestamp(index);
			if (ts != null) {
				long millis = ts.getTime();
				value = new Long(millis);
			}
			break;
		}
		// In the next two cases, a large object is brought in memory 
		// and all the data added to a string.
		// This also supposes that the large object is textual data.
		// It may consume a lot of memory if the large object is big
		case Types.BLOB: {
			try {
				Trace.debug("Processing blob");
				Blob blob = resultSet.getBlob(index);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream is = blob.getBinaryStream();
				try {
		        byte[] buff = new byte[1024];
		        int len=0;
		        while((len = is.read(buff)) > 0) { 
		        	bos.write(buff,0,len);
		        }
		        value = bos.toString();
				} finally {
					is.close();
				}
			}
			catch(Exception exp) {
				Trace.error(exp);
			}
			break;

		}
		case Types.CLOB: {
			try {
				Trace.debug("Processing clob");
				Clob clob = resultSet.getClob(index);
				StringBuffer strOut = new StringBuffer();
				
				char[] aux = new char[1024];
				int n;
				BufferedReader br = new BufferedReader(clob.getCharacterStream());
				try {
					while ((n=br.read(aux))!=-1)
						strOut.append(aux, 0, n);
					value = strOut.toString();
				} finally {
					br.close();
				}
			}
			catch(Exception exp) {
				Trace.error(exp);
			}
			break;
		}
		default: {
			Trace.error("unknown column type in DbConnection.getColumnValue: " + columnType + ", defaulting to toString of value");
			// SQL NULL gives null here.
			Object obj = resultSet.getObject(index);
			if(obj != null)
				value = obj.toString();
			break;
		}
		}
		
		return value;
	}

	/**
	 * Executes the query and places the retrieved rows into a Vector of Properties objects,
	 * one per row, as described in handleResultSet.
	 * @param statement gets the statement object required to send the SQL statement to the database.
	 * @throws FenlefenException when error in executing the query or processing the result set.
	 */
	public Vector executeQuery(PreparedStatement statement) throws FenlefenException, IOException
	{
		try {
			// The SQLException is rewrapped with its message only. The caller still closes the
			// statement, which also closes this result set.
			return handleResultSet(statement.executeQuery());
		}
		catch (SQLException e) {
			Trace.debug(e);
			throw new FenlefenException("Error querying database: " + e.getMessage());
		} 
	}
	
	public ResultSet executeQueryRS(PreparedStatement statement) throws FenlefenException
	{
		try {
			// Per JDBC, character and binary values longer than 1,000,000 bytes are truncated
			// without error.
			statement.setMaxFieldSize(1000000);
			// Returns an open result set that the caller must close.
			return statement.executeQuery();
		}
		catch (SQLException e) {
			Trace.debug(e);
			throw new FenlefenException("Error querying database: " + e.getMessage());
		} 
	}

	/**
	 * Handles a ResultSet object whose rows hold attribute name/value pairs.
	 * 
	 * This method iterates over all the Column Names and search specifically for
	 * "AttribName" (Property Key) and "AttribValue" (Property Value), falling back to
	 * the first and second columns. For each row it creates a property value pair and
	 * adds it to the "results" Vector object. The "results" Vector object contains one
	 * Properties object per row.
	 * @param resultSet Contains the result of the query
	 * @return Vector Contains the vector with the rows retrived.
	 * @throws FenlefenException when error handling the result set 
	 */
	public Vector handleAttributesAsRows(ResultSet resultSet) throws FenlefenException {
		try {

			Vector results = new Vector();
			ResultSetMetaData meta = resultSet.getMetaData();
			int columns = meta.getColumnCount();
		
			if (columns > 2) 
				Trace.debug("The query returns more than two columns the attribute name column will " +
							"be AttribName and the attribute value will be AttribValue");
		
			// Defaults to columns 1 and 2; columns named AttribName or AttribValue, in any case,
			// take precedence. With fewer than two columns the type lookup throws.
			int attribNameIndex = 1;
			int attribValueIndex = 2;
			for(int i =1; i<=columns; i++){
				String columnName = meta.getColumnName(i).trim();
				if(columnName.equalsIgnoreCase("AttribName")) 
					attribNameIndex = i;
				else if(columnName.equalsIgnoreCase("AttribValue"))
					attribValueIndex = i;
			}

			int attribNameColumnType = meta.getColumnType(attribNameIndex);
			int attribValueColumnType = meta.getColumnType(attribValueIndex);

			while (resultSet.next()) {
				// Each row yields its own Properties with at most one entry; a row whose value is
				// dropped still adds an empty Properties.
				Properties props = new Properties();
				String attribName = getColumnValue(resultSet, attribNameColumnType, attribNameIndex);
			
				String attribValue = getColumnValue(resultSet, attribValueColumnType, attribValueIndex);
				if (attribValue == null && ALLOW_NULL_VALUES_FROM_DB)
					attribValue = "";
				if (attribValue != null && attribName != null)
					props.setProperty(attribName, attribValue);
				results.add(props);
			}
			return results;
		}
		catch(SQLException e) {
			Trace.debug(e);
			throw new FenlefenException("Error handling result set in handleAttributesAsRows " + e.getMessage());
		}
	}

	/**
	 * @return jdbcDriver
	 */
	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	/**
	 * Closes the Statement object.
	 * @param statement represents the Statement object to be closed.
	*/
	public static void closeStatement(Statement statement){
		// Null is ignored and failures are only logged, so this and the two close helpers below
		// can be called from finally blocks.
		try
		{
			if(statement != null)
				statement.close();
		}
		catch(Exception exp)
		{
			Trace.error("Problem closing SQL statement: " + exp.toString());
		}
	}
	
	/**
	 * Closes the ResultSet object.
	 * @param res represents the ResultSet object to be closed.
	 */
	public static void closeResultSet(ResultSet res) {
		try {
			if(res != null)
				res.close();
		}
		catch(Exception exp){
			Trace.error("Problem closing result set " + exp.toString());
		}
	}
	
	
	/**
	 * Closes the Database Connection.
	 * @param con representes the Connection object to be closed.
	*/
	public static void closeConnection(Connection con) {
			try {
				if(con != null) {
					// Enables autocommit so that it is set to true
					// before the pooled connection is reused.
					if(!con.getAutoCommit()) {
						con.setAutoCommit(true);
					}
					con.close();
				}
			} catch (Exception e) {
				Trace.error("Problem closing database connection: " + e.getMessage());
			}
	}
	
	/**
	 * Returns the unique name of the database connection name.
	 * @return databaseConnectionName
	 */
	public String getDatabaseConnectionName() {
		return databaseConnectionName;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
	
	public boolean isTimezoneAware() {
		return timezoneAware;
	}
	
	public TimezoneSpecifier getTimezoneSpecifier() {
		return tzSpecifier;
	}
	
}

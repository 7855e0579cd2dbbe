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
 * A {@link GenericSQLDAO} abstract base class meant to be the super class of
 * classes that provide data access for standard SQL database tables.
 * 
 */
abstract public class GenericSQLTableDAO extends GenericSQLDAO {

	/** The name of the database(SQL) table. */
	protected String tableName;

	/**
	 * The columns that hold the data.
	 * Should be initialized appropriately in the subclass.
	 */
	protected String[] cols;

	/**
	 * Constructor for GenericSQLTableDAO
	 * 
	 * @param dbConn - {@link DbConnection} Object
	 * @param _tableName - the table name
	 */
	public GenericSQLTableDAO(DbConnection dbConn, String _tableName) {
		super(dbConn);
		tableName = _tableName;
	}

	/**
	 * Returns the column names comma-separated and enclosed in parentheses
	 * so that the string can be fed into a SQL statement like
	 * <CODE>"INSERT INTO table (col1, col2, col3) "</CODE>
	 * 
	 * @return A string containing the column names to be used in a SQL statement.
	 */
	public String getColumnNamesString() {
		String colnames = " (";
		for (int i = 0; i < cols.length; i++) {
			colnames += (i < cols.length - 1) ? (cols[i] + ", ") : cols[i];
		}
		colnames += ") ";
		return colnames;
	}
	
	/**
	 * Oracle returns generated values only for the named columns. Other drivers get
	 * RETURN_GENERATED_KEYS. A driver string matching no known product raises SQLException.
	 */
	protected PreparedStatement createPreparedStatement(Connection con, String sql, String driver, String[] generatedColumns) throws SQLException {
		if(DbUtility.isOracleDriver(driver))
			return con.prepareStatement(sql,generatedColumns);
		return con.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
	}
	
	/**
	 * Inserts a row with the given values into the table.
	 * Note that each client subclass must define the appropriate <code>PreparedStatement</code> that
	 * matches the parameters described by the given <code>values</code>.
	 * 
	 * @param values - Array of values to be inserted in the values.
	 * @return boolean insert result
	 * @throws SQLException - if the update fails
	 */
	public boolean insert(final String [] values, String [] generatedColumns) throws SQLException {
		String datesql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
		try (Connection con = dbConn.getConnection();
				PreparedStatement statement = createPreparedStatement(con,datesql,dbConn.getJdbcDriver(),generatedColumns)
		) {
			// The statement and connection close when this returns, so any generated keys must be
			// read inside the subclass insert.
			return insert(values,statement);
		}
	}
	
	/**
	 * Inserts a row with the given values into the table.
	 * Note that each client subclass must define the appropriate <code>PreparedStatement</code> that
	 * matches the parameters described by the given <code>values</code>.
	 * 
	 * @param values - Array of values to be inserted in the values.
	 * @return boolean insert result
	 * @throws SQLException - if the update fails
	 */
	public boolean insert(final String [] values, String sql) throws SQLException {
		// The caller's SQL must have the placeholders the subclass binds from values.
		try (Connection con = dbConn.getConnection();
				PreparedStatement statement = con.prepareStatement(sql)
		) {
			return insert(values,statement);
		}
	}

	abstract public boolean insert(final String [] values, PreparedStatement statement) throws SQLException;

	/**
	 * Inserts a row with the given values into the table.
	 * Uses the generic DAO PreparedStatement derived from 
	 * {@link GenericSQLTableDAO#getColumnNamesString()}.
	 * 
	 * @param values - the values to insert
	 * @return boolean insert result.
	 * @throws SQLException - if the update fails
	 */
	public boolean insert(final String [] values) throws SQLException {
		String datesql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
		try (	Connection con = dbConn.getConnection();
				PreparedStatement statement = con.prepareStatement(datesql)
		) {
			// At verbose level every value is written to the trace, quoted.
			if(Trace.isVerboseEnabled()){
				StringBuilder sb = new StringBuilder("DB: Running INSERT: " +datesql+ "; Values: ");
				for(String val:values)
					sb.append("'"+val+"', ");
				Trace.trace(sb.toString(), 6);
			}
			return insert(values,statement);
		}
	}
	
	/**
	 * Only EXECUTE_FAILED counts as failure. SUCCESS_NO_INFO (-2) and zero counts are treated as
	 * success.
	 */
	private boolean checkInsertResult(int[] insertCount) {
		for(int i = 0; i < insertCount.length; i++) {
			if(insertCount[i] == PreparedStatement.EXECUTE_FAILED){
				Trace.error("Failed to execute; updateCount=Statement.EXECUTE_FAILED");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Inserts rows with the given values into the table.
	 * Note that each client subclass must define the appropriate <code>PreparedStatement</code> that
	 * matches the parameters described by the given <code>values</code>.
	 * 
	 * @param values - Array of values to be inserted in the values.
	 * @throws SQLException - if the update fails
	 */
	abstract public void insertMultiple(final String [] values, PreparedStatement statement) throws SQLException;
	
	public boolean insertMultiple(final Vector<String[]> valueSet) throws SQLException {
		boolean result = false;
		// An empty set returns false without opening a connection.
		if (!valueSet.isEmpty()) {
			String datesql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
			try (Connection con = dbConn.getConnection();
					PreparedStatement statement = con.prepareStatement(datesql)
			) {
				for (String [] values : valueSet) {
					insertMultiple(values,statement);
				}
				int[] insertCount = statement.executeBatch();
				result = checkInsertResult(insertCount);
			}
		}
		return result;
	}
	
	public Vector<Properties> select (final String sql) throws SQLException {
		try (	Connection con = dbConn.getConnection();
				PreparedStatement selectStmt = con.prepareStatement(sql);
				ResultSet rs = selectStmt.executeQuery();
		) {
			// All rows are copied into Properties before the result set, statement and connection
			// close, so the returned vector stays usable afterwards.
			return DbUtility.handleResultSet(rs);
		}
	}
	
	abstract public Vector<ArrayList<String>> select (String[] values, PreparedStatement statement);
}

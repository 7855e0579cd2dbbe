package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.GenericSQLTableDAO;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Data Access Object that is able to work with the name/value type tables.
 * These table always have two columns: ID and Name
 */
public abstract class TypesDAO extends GenericSQLTableDAO
{
	public static final int DATA_COLUMN_COUNT = 2;
	public static final String COL_NODE_ID = "ID";
	public static final String COL_NODE_NAME = "Name";

	public TypesDAO(DbConnection dbConn, String tableName)
	{
		super(dbConn, tableName);
		
		// Only Name is inserted; the database generates ID.
		cols = new String[1];
		cols[0] = COL_NODE_NAME;
	}
	
	// in this table, we can ignore the inserts
	@Override
	public boolean insert(String[] values, PreparedStatement insert)
			throws SQLException
	{
		// Always false and writes nothing. New entries go through insertNewType.
		return false;
	}

	@Override
	public void insertMultiple(String[] values, PreparedStatement insert)
	{
		// do nothing, not needed
	}

	@Override
	public Vector<ArrayList<String>> select(String[] values,
			PreparedStatement select) 
	{
		// do nothing for now
		return null;
	}
	
	/**
	 * Return a HashMap of entries from the table
	 * @return Map of entries
	 */
	public Map<String, Integer> selectAll() throws SQLException
	{
		// Keyed by name. If two rows share a name, the ID read last is kept.
		Map<String, Integer> results = new HashMap<String, Integer>();
    	String selectAll = "SELECT * FROM " + tableName;
    	Vector<Properties> queryResults = this.select(selectAll);
    	for (Properties row : queryResults) {
    		// A missing or non-numeric ID throws NumberFormatException, and that exception escapes
    		// selectAll.
    		int id = Integer.parseInt(row.getProperty(COL_NODE_ID));
    		String name = row.getProperty(COL_NODE_NAME);
    		results.put(name, id);
    	}
    	return results;
    }

	
	/**
	 * Insert a new type value to the database and return the auto generated id
	 * @param values the values to insert.  This must be in the same order as the "columns" set
	 * @return the auto generated id or 0
	 */
	public int insertNewType(String[] values) throws SQLException
	{
		Connection con = null;
		PreparedStatement insert = null;
		ResultSet rs = null;
		int keyValue = 0;
		try
		{
			con = dbConn.getConnection();
			String driver = dbConn.getJdbcDriver();
			String sql = "INSERT INTO " + tableName + getColumnNamesString()  + buildValuesString(cols.length); 
			
			// Oracle drivers are asked for the generated ID by naming the ID column. Other drivers
			// use RETURN_GENERATED_KEYS.
			if (DbUtility.isOracleDriver(driver)) 
			{
				insert = con.prepareStatement(sql, new String[] { COL_NODE_ID } );
			} 
			else 
			{
				insert = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			}

			// Only values[0] is used, so the array needs at least one entry and extra entries are
			// ignored.
			insert.setString(1, values[0]);
			
			Trace.trace("DB: Inserting Type " + values[0], 6);
			insert.execute();
			rs = insert.getGeneratedKeys();
			// If the driver hands back no key row, 0 is returned even though the row was inserted.
			if (rs.next())
			{
				keyValue = rs.getInt(1);
				Trace.trace("DB: Inserted Type " + values[0] + " and got assigned ID " + keyValue, 6);
			}

		} finally
		{
			if (rs != null)
				rs.close();
			
			if (insert != null)
				insert.close();
			
			if (con != null)
				con.close();
		}
		return keyValue;
	}

}

/*
 * Shared base for small lookup tables that hold an ID and a Name; each subclass supplies the table
 * name. selectAll loads every row into a map from name to ID. insertNewType adds a name and
 * returns the key the database assigned, and subclasses can bind more columns by overriding
 * addInsertNewTypeParams. The generic insert, insertMultiple and select overrides return false or
 * null.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.GenericSQLTableDAO;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class TypesDAO extends GenericSQLTableDAO {

	public static final int DATA_COLUMN_COUNT = 2;
	
	public static final String COL_NODE_ID = "ID";
	public static final String COL_NODE_NAME = "Name";
	
	public TypesDAO(DbConnection dbConn, String tableName) {
		super(dbConn, tableName);
		// Only Name is inserted, because ID comes from the database as a generated key.
		cols = new String[1];
		cols[0] = COL_NODE_NAME;
	}

	public Map<String, Integer> selectAll() throws SQLException {
		Map<String,Integer> results = new HashMap<String,Integer>();
		
		String selectAll = "SELECT * FROM " + tableName;
		Vector<Map<String,String>> queryResults = select(selectAll);
		for (Map<String, String> row : queryResults) {
			int id = Integer.parseInt(row.get(COL_NODE_ID)) ;
			String name = row.get(COL_NODE_NAME);
			// The map is keyed by name, so if two rows share a name, the row read last keeps its
			// ID.
			results.put(name, id);
		}
		
		return results;
	}

	// Oracle needs the key column named explicitly to hand back generated keys
	private PreparedStatement createPreparedStatement(Connection con, String sql, String driver) throws SQLException {
		if (DbUtility.isOracleDriver(driver))
			return con.prepareStatement(sql, new String[] {COL_NODE_ID});
		// Either form lets getGeneratedKeys return the new ID in column 1.
		return con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}
	
	public int insertNewType(String[] values) throws SQLException {
		String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
		
		int keyValue = 0;
		try (Connection con = dbConn.getConnection(); 
				 PreparedStatement insert = createPreparedStatement(con, sql, dbConn.getJdbcDriver())) {
			addInsertNewTypeParams(insert, values);
			Trace.trace("DB: Inserting Type " + values[0], 6);
			insert.execute();
			try (ResultSet rs = insert.getGeneratedKeys()) {
				if (rs.next()) {
					keyValue = rs.getInt(1);
					Trace.trace("DB: Inserted Type " + values[0] + " and got assigned ID "  + keyValue, 6);
				}    
			}   
		}
		// keyValue stays 0 when the driver returns no key row, so callers see 0 rather than an
		// error.
		return keyValue;
	}
	
	/**
	 * Binds values[0] as the name. A subclass that adds columns to cols must bind their parameters
	 * here as well.
	 */
	protected void addInsertNewTypeParams(PreparedStatement insert, String[] values) throws SQLException {
		insert.setString(1, values[0]);		
	}
	
	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
		return false;
	}
	
	@Override
	public void insertMultiple(String[] values, PreparedStatement insert) {
	}
	
	@Override
	public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
		return null;
	}
	

}

/*
 * Maps a topology group ID to the numeric ID of its process_groups row, creating the row the first
 * time it is seen and renaming it when the name passed in differs. getGroupId drives the flow. It
 * calls loadGroup, then insertNewProcessGroup when nothing matched, reloading if that insert
 * fails, or updateName when the stored name differs. Each method opens and closes its own
 * connection from the shared DbConnection, so these steps do not run as one transaction. The
 * generic insert, insertMultiple and select overrides only return false or null.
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
import java.util.Map;
import java.util.Vector;

public class ProcessGroupsDAO extends GenericSQLTableDAO {

	public static final String TABLE_NAME = "process_groups";
	public static final int DATA_COLUMN_COUNT = 3;
	
	public static final String COL_NODE_ID = "ID";
	public static final String COL_NODE_NAME = "Name";
	public static final String COL_TOPOLOGY_ID = "TopologyID";

	public ProcessGroupsDAO(DbConnection dbConn) {
		super(dbConn, TABLE_NAME);
		// Only Name and TopologyID are listed, because ID comes from the database as a generated
		// key. This order also fixes the parameter positions that insertNewProcessGroup binds.
		cols= new String[2];
		cols[0] = COL_NODE_NAME;
		cols[1] = COL_TOPOLOGY_ID;
	}
		
	
	/**
	 * Returns ID -1 and a null name when no row matches; SQL errors propagate. If several rows match,
	 * the last one read wins.
	 */
	public DbProcessGroup loadGroup(String topologyGroupID) throws SQLException {
		
		String sql = "SELECT " + COL_NODE_ID + ", " + COL_NODE_NAME + " FROM " + tableName + " WHERE " + COL_TOPOLOGY_ID + " = ?";
		
		int dbGroupId = -1;
		String dbGroupName = null;
		
		try (Connection con = dbConn.getConnection(); 
				 PreparedStatement selectStmt = con.prepareStatement(sql))  {
			selectStmt.setString(1,  topologyGroupID);
			try (ResultSet rs = selectStmt.executeQuery()) 
			{
				Vector<Map<String,String>> results = DbUtility.handleResultSet(rs);
				for (Map<String,String> row : results) {
					// A null ID value makes Integer.parseInt throw NumberFormatException. The
					// Throwable branch below then wraps that into an SQLException.
					dbGroupId = Integer.parseInt(row.get(COL_NODE_ID.toUpperCase())) ;
					dbGroupName = row.get(COL_NODE_NAME.toUpperCase());
				}
			}						
		} 
		catch (SQLException e) {
			// The exception is rethrown unchanged so that the Throwable branch does not wrap it a
			// second time.
			throw e;
		}
		catch (Throwable t) {
			// Failures other than SQL errors are traced and thrown as an SQLException, never
			// reported as "not found".
			Trace.debug(t);
			throw new SQLException(t);
		}


		Trace.trace("DB: Loaded groupId for groupName '" + topologyGroupID + "': " + dbGroupId, 6);
		return new DbProcessGroup(dbGroupId, dbGroupName);
	}

	// Oracle needs the key column named explicitly to hand back generated keys
	private PreparedStatement createPreparedStatement(Connection con, String sql, String driver) throws SQLException {
		if (DbUtility.isOracleDriver(driver))
			return con.prepareStatement(sql, new String[] {COL_NODE_ID});
		// With either form of the statement, getGeneratedKeys then returns the new ID in column 1.
		return con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}
	
	public int insertNewProcessGroup(String topologyGroupID, String groupName) throws SQLException {
		int keyValue = 0;
        String driver = dbConn.getJdbcDriver();
        // Parameter order follows cols: parameter 1 is the group name and parameter 2 is the
        // topology ID.
        String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
        
		try (Connection con = dbConn.getConnection(); 
				 PreparedStatement insert = createPreparedStatement(con, sql, driver)) {
			insert.setString(1, groupName);
			insert.setString(2, topologyGroupID);
			Trace.trace("DB: Inserting Process Group " + groupName + " (" + topologyGroupID + ")", 6);
			insert.execute();
			try (ResultSet rs = insert.getGeneratedKeys()) {
				if (rs.next()) {
					// If the driver returns no key row, keyValue stays 0, so callers get 0 rather
					// than -1 for a row that was inserted.
					keyValue = rs.getInt(1);
					Trace.trace("DB: Inserted Process Group " + groupName + " and got assigned ID " + keyValue, 6);
				}    
			}   
 		}
		return keyValue;
	}

	
	
	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
		// This table does not use this method; it returns false without binding anything on the
		// statement.
		return false;
	}
	
	@Override
	public void insertMultiple(String[] values, PreparedStatement insert) throws SQLException {
	}
	
	@Override
	public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
		return null;
	}
	

	/**
	 * Returns -1 when the lookups fail; every SQLException is traced, not thrown. Example: a first
	 * call with ("t1", "Orders") finds nothing, inserts the row and returns its new key, say 7. A
	 * later call with ("t1", "Sales") finds 7, renames the row to Sales and still returns 7.
	 */
	public int getGroupId(String topologyGroupID, String groupName) {
		int dbGroupId = -1;
		
		try {
			DbProcessGroup group = loadGroup(topologyGroupID);
			dbGroupId = group.groupId;
			
			
			if (dbGroupId == -1) {
				try {
					dbGroupId = insertNewProcessGroup(topologyGroupID, groupName);
				}
				catch (SQLException e) {
					Trace.debug(e);
					// possibly unique constraint,just reload it again...
					try {
						// dbGroupId is still -1 at this point, and it stays -1 unless this fresh
						// lookup finds a row that was stored in the meantime.
						dbGroupId = loadGroup(topologyGroupID).groupId;
					} catch (SQLException e1) {
						Trace.error(e1);
					}
				}
			}
			else {
				// if we have same topology ID - compare names
				if (!group.groupName.equals(groupName)) {
					// update with new name;
					updateName(group.groupId, groupName);
				}
			}
		} catch (SQLException e) {
			Trace.error(e);
		}
		
		return dbGroupId;
	}
	
	/**
	 * Errors are traced and swallowed, so a failed rename keeps the old name and getGroupId still
	 * returns the existing ID.
	 */
	public void updateName(int dbId, String newName){
        String sql = "UPDATE " + tableName + " SET " + COL_NODE_NAME + "=? WHERE "  + COL_NODE_ID + "=?";
		
        try (Connection con = dbConn.getConnection();
             PreparedStatement update = con.prepareStatement(sql))  {
            update.setString(1, newName);
			update.setInt(2, dbId);
			Trace.trace("DB: Updating Group name for " + dbId + " to " + newName, 6);
			update.execute();
		}
        catch (SQLException e) {
        	Trace.error(e);
        }
	}
	
	/**
	 * Holds one row's ID and name. As a non-static inner class, each instance is tied to the DAO
	 * that created it.
	 */
	public class DbProcessGroup {
		public int groupId;
		public String groupName;
		
		public DbProcessGroup(int groupId, String groupName) {
			this.groupId = groupId;
			this.groupName = groupName;
		}
	}

}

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
import java.util.Properties;
import java.util.Vector;

public class ProcessGroupsDAO extends GenericSQLTableDAO {

	public ProcessGroupsDAO(DbConnection dbConn) {
		super(dbConn, TABLE_NAME);
		// Order must match the binds in insertNewProcessGroup: name first, then topology id.
		cols = new String []{COL_NODE_NAME,COL_TOPOLOGY_ID};
	}
	// ----------------------------------------------------
	// Constants
	// ----------------------------------------------------
	public static final String TABLE_NAME =  "process_groups";

	/**
	 * Three counts the generated ID as well as the two columns in cols.
	 */
	public static final int DATA_COLUMN_COUNT = 3;

	public static final String COL_NODE_ID = "ID";
	public static final String COL_NODE_NAME = "Name";
	public static final String COL_TOPOLOGY_ID = "TopologyID";

	// ----------------------------------------------------
	// Methods
	// ----------------------------------------------------

	public DbProcessGroup loadGroup(String topologyGroupID) throws SQLException{
		String sql = "SELECT " + COL_NODE_ID + ", " + COL_NODE_NAME + " FROM " + tableName + " WHERE " + COL_TOPOLOGY_ID + " = ?";

		// Stays -1 with a null name when no row matches. Other errors are thrown as SQLException,
		// so getGroupId reads -1 as "not yet stored" only on a real miss.
		int dbGroupId=-1;
		String dbGroupName=null;
		try (Connection con = dbConn.getConnection();
			 PreparedStatement selectStmt = con.prepareStatement(sql);) {
			selectStmt.setString(1, topologyGroupID);

			try (ResultSet rs = selectStmt.executeQuery();) {
				@SuppressWarnings("unchecked")
				Vector<Properties> results = DbUtility.handleResultSet(rs);

				/** There should only be one, but just in case loop and keep the last one. */
				for (Properties row : results) {
					dbGroupId = Integer.parseInt(row.getProperty(COL_NODE_ID.toUpperCase()));
					dbGroupName = row.getProperty(COL_NODE_NAME.toUpperCase());
				}
			}
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			Trace.debug(t);
			throw new SQLException(t);
		}

		Trace.trace("DB: Loaded groupId for groupName '"+topologyGroupID+"': "+dbGroupId, 6);

		return new DbProcessGroup(dbGroupId, dbGroupName);
	}

	// Prepares an insert that returns the generated ID; Oracle needs the key column named
	private PreparedStatement createPreparedStatement(Connection con, String sql, String driver) throws SQLException {
		if (DbUtility.isOracleDriver(driver)) {
			return con.prepareStatement(sql, new String[] {"ID"});
		} else {
			return con.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
		}
	}

	public int insertNewProcessGroup(String topologyGroupID, String groupName) throws SQLException{
		// Returns 0, not -1, when the driver reports no generated key.
		int keyValue = 0;

		String driver = dbConn.getJdbcDriver();
		String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);

		try (Connection con = dbConn.getConnection();
			 PreparedStatement insert = createPreparedStatement(con, sql, driver);) {
			insert.setString(1, groupName);
			insert.setString(2, topologyGroupID);

			Trace.trace("DB: Inserting Process Group " + groupName + " (" + topologyGroupID + ")", 6);

			insert.execute();

			try (ResultSet rs = insert.getGeneratedKeys();) {
				if (rs.next()) {
					keyValue = rs.getInt(1);

					Trace.trace("DB: Inserted Process Group " + groupName + " and got assigned ID " + keyValue, 6);
				}
			}
		}

		return keyValue;
	}

	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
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
	 * A non-static inner class, so each instance holds a reference to its DAO. A groupId of -1
	 * means the group was not found.
	 */
	public class DbProcessGroup{
		public int groupId;
		public String groupName;
		public DbProcessGroup(int groupId, String groupName){
			this.groupId = groupId;
			this.groupName = groupName;
		}
	}
	public int getGroupId(String topologyGroupID, String groupName) {
		/**
		 * Looks up the database id of the process group, inserting the group if it is missing
		 * and updating its name if it has changed.
		 */
		int dbGroupId = -1;
		try {
			DbProcessGroup group = loadGroup(topologyGroupID);
			dbGroupId = group.groupId;
			// A failed lookup also yields -1, so an insert is attempted in that case too.
			if(dbGroupId == -1){
				/** The group does not exist in the database yet, so add it. */
				try{
					dbGroupId = insertNewProcessGroup(topologyGroupID, groupName);
				}
				catch(SQLException e){
					Trace.debug(e);
					/** The insert may have failed because the group was inserted concurrently, so reload it. */
					try {
						// If the reload also finds nothing, -1 is returned.
						dbGroupId = loadGroup(topologyGroupID).groupId;
					} catch (SQLException sqle) {
						Trace.error(sqle);
					}

				}
			}
			else if(!group.groupName.equals(groupName)){
				// Only reached for an existing row. The name is rewritten when the stored name
				// differs.
				updateName(group.groupId, groupName);
			}
		} catch (SQLException e) {
			Trace.error(e);
		}

		return dbGroupId;
	}

	/**
	 * Failures are logged and never rethrown, so callers cannot tell whether the rename took
	 * effect.
	 */
	public void updateName(int dbId, String newName){
		String sql = "UPDATE " + tableName + " SET " + COL_NODE_NAME + "=? WHERE " + COL_NODE_ID + "=?";

		try (Connection con = dbConn.getConnection();
			 PreparedStatement update = con.prepareStatement(sql);) {
			update.setString(1, newName);
			update.setInt(2, dbId);

			Trace.trace("DB: Updating Group name for " + dbId + " to " + newName, 6);

			update.execute();

		} catch (SQLException e) {
			Trace.error(e);
		}
	}
}

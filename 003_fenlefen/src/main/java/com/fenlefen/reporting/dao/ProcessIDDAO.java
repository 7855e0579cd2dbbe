package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.GenericSQLTableDAO;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/**
 * Data access class for the processes table. Used to insert  data
 */
public class ProcessIDDAO extends GenericSQLTableDAO
{
	
	public static final String TABLE_NAME = "processes";
	public static final int DATA_COLUMN_COUNT = 5;
	public static final String COL_NODE_ID = "ID";
	public static final String COL_NODE_NAME = "Name";
	public static final String COL_GROUP_ID = "GroupID";
	public static final String COL_HOSTNAME = "Host";
	public static final String COL_TOPOLOGY_ID = "TopologyID";

	public ProcessIDDAO(DbConnection dbConn)
	{
		super(dbConn, TABLE_NAME);
		// Inserts bind values[0] to values[3] to these columns in this order.
		cols = new String[4];
		cols[0] = "TopologyID";
		cols[1] = "Name";
		cols[2] = "Host";
		cols[3] = "GroupID";	
	}
	
	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException
	{
		// values[4] carries the group's topology ID and is used only for this duplicate check, so
		// values needs at least five entries. An existing process returns true without inserting.
		if (-1 != loadProcessId(values[0],values[2], values[4]))
			return true; // process already in db,
		Trace.trace("DB: Inserting a row into process_id - ProcessName: " + values[0], 6);
		insert.setString(1, values[0]);
		insert.setString(2, values[1]);
		insert.setString(3, values[2]);
		// values[3] must be the numeric database ID of the group. Anything else throws
		// NumberFormatException before execute.
		insert.setInt(4, Integer.parseInt(values[3]));
		return insert.execute();
	}

	@Override
	public Vector<ArrayList<String>> select(String[] values,
			PreparedStatement ps)
	{
		// do nothing for now. 
		return null;
	}

	// Prepares query to ensure the process with given signature is unique:
	// Criteria include hostname and topologySignature of associated groupID
	private String buildSelectAllCriteria() {
		// Joining on the group makes a process a duplicate only when topology ID and host match
		// within the group that has the given topology ID.
		String sql = "SELECT p." + COL_NODE_ID + ", p." +  COL_NODE_NAME + 
				" FROM " + tableName + " p, " + ProcessGroupsDAO.TABLE_NAME +
				" pg WHERE p." + COL_TOPOLOGY_ID + " = ? AND p." + COL_HOSTNAME + " = ?" +
				" AND pg." + COL_TOPOLOGY_ID + " = ?" +
				" AND p." + COL_GROUP_ID + " = pg." + ProcessGroupsDAO.COL_NODE_ID;
		return sql;
	}

	public int loadProcessId(final String topologyServiceID, final String hostname, final String topologyGroupId) throws SQLException {
		Connection con = null;
		PreparedStatement selectStmt = null;
		ResultSet rs = null;
		int dbProcessId = -1;
		try {
			con = dbConn.getConnection();
			selectStmt = con.prepareStatement(buildSelectAllCriteria());
			selectStmt.setString(1, topologyServiceID);
			selectStmt.setString(2, hostname);
			selectStmt.setString(3, topologyGroupId);
			rs = selectStmt.executeQuery();
			Vector<Properties> results = dbConn.handleResultSet(rs);
			for (Properties row : results) {
				// The last matching row wins. With no match -1 is returned. Any other failure is
				// thrown as an SQLException.
				dbProcessId = Integer.parseInt(row.getProperty(COL_NODE_ID.toUpperCase()));
			}
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			Trace.debug(t);
			throw new SQLException(t);
		} finally {
			if (rs != null)
				rs.close();
			if (selectStmt != null)
				selectStmt.close();
			if (con != null)
				con.close();
		}
		Trace.trace("DB: Loaded processId for processSignature '" + topologyServiceID + "': " + dbProcessId, 6);
		return dbProcessId;
	}	


	@Override
	public void insertMultiple(String[] values, PreparedStatement insert)
	{
		// do nothing for now
	}

	/**
	 * Update a process name.
	 * @param dbId Process ID value in the database
	 * @param newName the new name of the process
	 */
	public void updateName (int dbId, String newName) {
		// SQL errors, including failures on close, are traced rather than thrown.
		Connection con = null;
		PreparedStatement update = null;
		try {
			con = dbConn.getConnection();

			String sql = "UPDATE " + tableName + " SET " + COL_NODE_NAME + "=? WHERE " + COL_NODE_ID + "=?";
			update = con.prepareStatement(sql);
			update.setString(1, newName);
			update.setInt(2, dbId);

			Trace.trace("DB: Updating Process name for " + dbId + " to " + newName, 6);
			update.execute();			
		} catch (SQLException e) {
			Trace.error(e);
		} finally {
			try {
				if (update != null)
					update.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				Trace.error(e);
			}
		}
	}

}

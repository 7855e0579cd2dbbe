/*
 * Resolves a topology service ID to the numeric ID of its row in the processes table, creating the
 * row when it is missing and renaming it when the service name has changed. getProcessId first
 * calls loadProcess. If nothing matched, it calls the one-argument insert inherited from
 * GenericSQLTableDAO and then a second loadProcess to read the new ID; otherwise it may call
 * updateName. Every query opens its own connection from the shared DbConnection.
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
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class ProcessIDDAO extends GenericSQLTableDAO {

	public static final String TABLE_NAME = "processes";
	public static final int DATA_COLUMN_COUNT = 5 ;
	
	public static final String COL_NODE_ID = "ID";
	public static final String COL_NODE_NAME = "Name";
	public static final String COL_GROUP_ID = "GroupID";
	public static final String COL_HOSTNAME = "Host";
	public static final String COL_TOPOLOGY_ID = "TopologyID";
	
	
	public ProcessIDDAO(DbConnection dbConn){
		super(dbConn, TABLE_NAME);
		// This order fixes the values layout that insert binds: values[0] is the topology ID, [1]
		// the name, [2] the host and [3] the group ID. ID itself is never set here.
		cols= new String[4];
		cols[0] = COL_TOPOLOGY_ID;
		cols[1] = COL_NODE_NAME; 
		cols[2] = COL_HOSTNAME;
		cols[3] = COL_GROUP_ID;
	}
	
	/**
	 * To insert a row into process_id table only when it does not exists
	 */
	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
		// check first if the process exists in the table
		if (-1 != loadProcess(values[0]).id)
			return true;

		// Reaching this line means loadProcess found no row for values[0]. An existing row returns
		// true without executing anything.
		Trace.trace("DB: Inserting a row into process_id - ProcessName: " + values[0], 6);
		
		insert.setString(1, values[0]);
		insert.setString(2, values[1]);
		insert.setString(3, values[2]);
		// values[3] must be a decimal integer string, or Integer.parseInt throws
		// NumberFormatException.
		insert.setInt(4, Integer.parseInt(values[3]));

		// Per JDBC, execute returns false for an INSERT, so this method returns true only in the
		// already-present case above.
		return insert.execute();
			
	}

	@Override
	public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
		return null;
	}

	
	
	private String buildSelectAllCriteria() {
		// The query selects only the processes columns (alias p) and binds one parameter, the
		// topology ID.
		String sql = "SELECT p." + COL_NODE_ID + ", p." + COL_NODE_NAME + 
				" FROM " + tableName + " p, process_groups pg WHERE p." + COL_TOPOLOGY_ID + " = ?";

		return sql;
	}
	
	
	
	/**
	 * -1 and a null name on no match, and the last matching row wins. Any error is thrown to the
	 * caller as an SQLException.
	 */
	public DbProcess loadProcess(String topologyServiceID) throws SQLException {
		
		int dbProcessId = -1;
		String name = null;
		
		try (Connection con = dbConn.getConnection(); 
				 PreparedStatement selectStmt = con.prepareStatement(buildSelectAllCriteria()))  {
			selectStmt.setString(1,  topologyServiceID);
			try (ResultSet rs = selectStmt.executeQuery()) 
			{
				Vector<Map<String,String>> results = DbUtility.handleResultSet(rs);
				for (Map<String,String> row : results) {
					// If the ID value is null, Integer.parseInt throws NumberFormatException, and
					// the Throwable branch wraps it into an SQLException.
					dbProcessId = Integer.parseInt(row.get(COL_NODE_ID.toUpperCase())) ;
					name = row.get(COL_NODE_NAME.toUpperCase());
				}
			}						
		} 
		catch (SQLException e) {
			throw e;
		}
		catch (Throwable t) {
			Trace.debug(t);
			throw new SQLException(t);
		}

		Trace.trace("DB: Loaded processId for processSignature '" + topologyServiceID + "': " + dbProcessId, 6);
		return new DbProcess(dbProcessId, name);
	}

	
	@Override
	public void insertMultiple(String[] values, PreparedStatement insert) {
	}
	
	/**
	 * SQL errors are traced and not thrown, so getProcessId still returns the stored ID when the
	 * rename fails.
	 */
	public void updateName(int dbId, String newName) {
        String sql = "UPDATE " + tableName + " SET " + COL_NODE_NAME + "=? WHERE "  + COL_NODE_ID + "=?";
		
        try (Connection con = dbConn.getConnection();
             PreparedStatement update = con.prepareStatement(sql))  {
            update.setString(1, newName);
			update.setInt(2, dbId);
			Trace.trace("DB: Updating Process name for " + dbId + " to " + newName, 6);
			update.execute();
		}
        catch (SQLException e) {
        	Trace.error(e);
        }
	}
	

	/**
	 * Returns -1 if both the lookup and any reload find nothing; SQL errors are traced, never
	 * thrown. dbGroupId is stored as the row's group ID, turned into a string here and parsed back
	 * by insert.
	 */
	public int getProcessId(final String topologyServiceID, 
			final String serviceName, 
			final String hostname, 
			final String topologyGroupId,
			int dbGroupId) {

		int dbId = -1;


		try {
			DbProcess process = loadProcess(topologyServiceID);
			dbId = process.id;
			
			
			if (dbId == -1) {
				try {
					// The inserted row's ID is not returned by this insert, so it is read back
					// with another lookup.
					insert(new String[] {topologyServiceID, serviceName, hostname, new Integer(dbGroupId).toString()});
					process = loadProcess(topologyServiceID);
					dbId = process.id;
				}
				catch (SQLException e) {
					Trace.debug(e);
					// possibly unique constraint,just reload it again...
					try {
						// dbId stays -1 unless this reload finds the row.
						dbId = loadProcess(topologyServiceID).id;
					} catch (SQLException e1) {
						Trace.error(e1);
					}
				}
			}
			else {
				// Example: with a stored name of "svcA" and a serviceName of "svcB", updateName is
				// called for the stored ID, and that same ID is returned.
				if (!process.name.equals(serviceName)) {
					// update with new name;
					updateName(process.id, serviceName);
				}
			}
		} catch (SQLException e) {
			Trace.error(e);
		}
		
		
		
		return dbId;
	}
	
	/**
	 * Holds one processes row. id is -1 and name is null when nothing matched.
	 */
	public class DbProcess {
		public int id;
		public String name;
		
		public DbProcess(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

}

/*
 * Reads and writes metric_groups rows, here called persistent StatTargets, for a given process.
 * selectAll loads all of a process's rows and builds a lookup from a path-like name to row id by
 * following ParentID links. loadStatTargetClassIds lists the distinct MetricGroupTypeID values for
 * a process. insert writes one row and keeps its generated key for getGeneratedIdValue. That key
 * is state held on the DAO object, so it reflects the most recent insert that returned a key.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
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

public class PersistentStatTargetDAO extends GenericSQLTableDAO {

	public static final String TABLE_NAME = "metric_groups";

	public static final String FLD_PROCESS_ID             = "ProcessId";
	public static final String FLD_STAT_TGT_CLS_ID        = "MetricGroupTypeID";
	public static final String FLD_STAT_TGT_ID            = "ID";
	public static final String FLD_STAT_TGT_NAME          = "Name";
	public static final String FLD_PARENT_ID              = "ParentID";

	public static final int DATA_COLUMN_COUNT = 5;
	public static final String FLD_STAT_TARGET_TYPE_NAME = "StatTargetTypeName";

	private String DATA_SELECT_STMT="";

	public PersistentStatTargetDAO(DbConnection dbcon) {
		super(dbcon, TABLE_NAME);

		// Holds four names, leaving out the ID column, and these match the four parameters that
		// insert binds.
		cols = new String[DATA_COLUMN_COUNT - 1];
		cols[0] = FLD_PROCESS_ID;
		cols[1] = FLD_STAT_TGT_CLS_ID;
		cols[2] = FLD_STAT_TGT_NAME;
		cols[3] = FLD_PARENT_ID;

		// Becomes just " WHERE ProcessId = ? AND MetricGroupTypeID = ?", because the field starts
		// out empty.
		DATA_SELECT_STMT = DATA_SELECT_STMT + " WHERE " + cols[0] + " = ?" + " AND " + cols[1] + " = ?";
	}

	/**
	 * Load persistent StatTargets from database and return a map of unique names to stat target IDs.
	 * The map can be used to look up id of persistent StatTarget when inserting metrics data.
	 *
	 * @param processID process id
	 * @param statTargetTypes map of StatTarget type ids to type names
	 * @return map of unique StatTarget names ("type:name" joined with the parents' names by "/")
	 * @throws SQLException
	 */
	public Map<String, Integer> selectAll(
			int processID,
			Map<Integer, String> statTargetTypes) throws SQLException {

		Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
		Map<Integer, String> names = new HashMap<Integer, String>();
		Map<Integer, Integer> types = new HashMap<Integer, Integer>();
		Map<String, Integer> idLookup = new HashMap<String, Integer>();

		// processID is an int, so the concatenation can add only digits and a sign to the SQL.
		String selectAll =
			"SELECT * FROM "+tableName+" WHERE " + PersistentStatTargetDAO.FLD_PROCESS_ID + "=" + processID;
		selectAll = selectAll + " ORDER BY " + FLD_STAT_TGT_ID;

		// Each row comes back as Properties keyed by column name, which the getProperty calls
		// below depend on.
		Vector<Properties> allVector = select(selectAll);

		for(Properties stProps : allVector) {

			Integer id = new Integer(stProps.getProperty(FLD_STAT_TGT_ID));
			// ParentID must be a numeric string, since parseInt throws on null. A value of 0 means
			// no parent, so such rows are never put into parents.
			int parentId = Integer.parseInt(stProps.getProperty(FLD_PARENT_ID));
			String name = stProps.getProperty(FLD_STAT_TGT_NAME);
			Integer type = new Integer(stProps.getProperty(FLD_STAT_TGT_CLS_ID));

			if (parentId != 0) {
				parents.put(id, parentId);
			}

			names.put(id, name);
			types.put(id, type);
		}

		for (Integer id : names.keySet()) {
			// Builds the key from the row itself outward to its ancestors. For example, with types
			// {1→"Host", 2→"Port"}, row 5 ("a", type 1, no parent) and row 7 ("b", type 2, parent
			// 5), row 7 gets "Port:b/Host:a" and row 5 gets "Host:a". A type id missing from
			// statTargetTypes prints as "null". The loop assumes the parent links contain no
			// cycle.
			String key = statTargetTypes.get(types.get(id)) + ':' + names.get(id);
			
			Integer current = id;
			Integer parentId;
			while ((parentId= parents.get(current)) != null) {
					key = key + "/" + statTargetTypes.get(types.get(parentId)) + ':' + names.get(parentId);
					current = parentId;
			}
			// If two rows produce the same key, the one visited later in HashMap order wins, not
			// the one later in the ORDER BY.
			idLookup.put(key, id);
		}
		return idLookup;
	}

	public Vector<Integer> loadStatTargetClassIds(int processId) throws SQLException {

		Vector<Integer> statTargetClassIds = new Vector<Integer>();

		Connection con = null;
		PreparedStatement selectStmt = null;
		ResultSet rs = null;
		try {
			con = dbConn.getConnection();

			String selectClassIdsStmt = "SELECT DISTINCT " + FLD_STAT_TGT_CLS_ID + " FROM " ;
			selectClassIdsStmt = selectClassIdsStmt + tableName;
			selectClassIdsStmt = selectClassIdsStmt + " WHERE " + FLD_PROCESS_ID + " = ?";
			selectStmt = con.prepareStatement(selectClassIdsStmt);
			selectStmt.setInt(1, processId);
			rs = selectStmt.executeQuery();
			// dbConn.handleResultSet turns the result set into one Properties object per row.
			Vector<Properties> results = dbConn.handleResultSet(rs);
			// When nothing is found, the method traces the fact and returns an empty vector, not
			// null.
			if (results.isEmpty()) {
				Trace.trace(
						"DB: Loading StatTarget classes for processId " +
						Integer.toString(processId) + " - no classes loaded.",
						6);
			} else {
				for (Properties row : results) {
					int classId = Integer.parseInt(row.getProperty(PersistentStatTargetDAO.FLD_STAT_TGT_CLS_ID));
					statTargetClassIds.add(classId);
					Trace.trace(
							"DB: Loaded StatTarget class for processId " + Integer.toString(processId) +
							" - class id: " + classId,
							6);
				}
			}
		} finally {
			if (rs != null)             { rs.close();             }
			if (selectStmt != null)     { selectStmt.close();     }
			if (con != null)            { con.close();            }
		}
		return statTargetClassIds;
	}

	/**
	 * Starts at 0 and keeps its earlier value when an insert returns no generated key.
	 */
	private Integer keyValue=0;

	public Integer getGeneratedIdValue() {
		return keyValue;
	}

	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException {

		ResultSet rs = null;
		try {
			insert.setInt(1, Integer.parseInt(values[0]));
			insert.setInt(2, Integer.parseInt(values[1]));
			insert.setString(3, values[2]);
			// Expected layout: [0] process id, [1] MetricGroupTypeID, [2] name, [3] parent id,
			// where 0 means a top-level target as read by selectAll. Each number must parse, or a
			// NumberFormatException escapes.
			insert.setInt(4, Integer.parseInt(values[3]));
			
			Trace.trace(
					"DB: Inserting persistent StatTarget" +
					" - processId " + values[0] +
					", classId " + values[1] +
					"', StatTarget name='" + values[2] +
					"', parentId " + values[3],
					6);
			
			// The status is execute's flag, which JDBC sets true only when the first result is a
			// ResultSet rather than an update count.
			boolean status = insert.execute();
			// Keys are returned only if the caller prepared the statement so that it returns
			// generated keys.
			rs = insert.getGeneratedKeys();
			if (rs.next()) {
				keyValue = rs.getInt(1);
				Trace.trace(
						"DB: Inserted persistent StatTarget '" + values[2] +
						"' got persistent StatTarget id " + Integer.toString(keyValue),
						6);
			}
			return status;
		}
		finally {
			// Only the key result set is closed here; the statement stays with the caller.
			if (rs != null) rs.close();
		}
	}

	@Override
	public void insertMultiple(String[] values, PreparedStatement insert) {
	}

	@Override
	public Vector<ArrayList<String>> select(String[] values,
			PreparedStatement select) {
		return null;
	}

	@Override
	public boolean insert(String[] values) {
		return false;
	}
}

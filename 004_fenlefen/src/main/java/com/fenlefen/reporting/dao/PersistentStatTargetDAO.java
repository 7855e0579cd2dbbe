/*
 * Reads and writes the metric_groups table, whose rows are keyed by process id and group type id
 * and form a tree through their ParentID links. selectAll loads every row of one process and
 * builds a path key for each by walking the parent links up to a root. The other methods load the
 * distinct type ids, insert a row and return its generated ID, look up a row's ID and display name
 * by its full natural key, or change a display name. Each method opens and closes its own
 * connection from the shared DbConnection, so calls need no set order.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class PersistentStatTargetDAO
    extends GenericSQLTableDAO {

    public PersistentStatTargetDAO(DbConnection dbcon) {
        super(dbcon, TABLE_NAME);

        // This order fixes the parameter order of insertAndGenerateId: process id, type id, name,
        // parent id, display name. ID is left out because the database generates it.
        cols = new String[]{FLD_PROCESS_ID, FLD_STAT_TGT_CLS_ID, FLD_STAT_TGT_NAME, FLD_PARENT_ID, FLD_DISPLAY_NAME};
        // Field initializers run before this body, so the string starts empty and ends as " WHERE
        // ProcessId = ? AND MetricGroupTypeID = ?".
        DATA_SELECT_STMT+=" WHERE "+FLD_PROCESS_ID+ " = ? AND "+FLD_STAT_TGT_CLS_ID+ " = ?";
    }
    // ----------------------------------------------------
    // Constants
    // ----------------------------------------------------
    public static final String TABLE_NAME = "metric_groups";

    public static final String FLD_PROCESS_ID = "ProcessId";

    public static final String FLD_STAT_TGT_CLS_ID = "MetricGroupTypeID";

    public static final String FLD_STAT_TGT_ID = "ID";

    public static final String FLD_STAT_TGT_NAME = "Name";

    public static final String FLD_DISPLAY_NAME = "DisplayName";

    public static final String FLD_PARENT_ID = "ParentID";

    public static final int DATA_COLUMN_COUNT = 6;

    public static final String FLD_STAT_TARGET_TYPE_NAME = "StatTargetTypeName";

    /**
     * WHERE clause selecting StatTargets by process id and class id.
     */
    private String DATA_SELECT_STMT = "";

    // ----------------------------------------------------
    // CRUD Methods
    // ----------------------------------------------------


    public Map<String, List<Object>> selectAll(int processID, Map<Integer, String> statTargetTypes) throws SQLException {

        // Only rows with a nonzero parent go into parentMap, so a parent id of 0 marks a root and
        // ends the path walk below.
        Map<Integer, Integer> parentMap = new HashMap<Integer, Integer>();
        Map<Integer, String> nameMap = new HashMap<Integer, String>();
        Map<Integer, Integer> typeMap = new HashMap<Integer, Integer>();
        Map<String, List<Object>> idDisplayNamesMap = new HashMap<String, List<Object>>();
        Map<Integer, String> idDisplayNamesForPathMap = new HashMap<Integer, String>();

        // The int processID is inlined into the SQL text rather than bound as a parameter. The
        // ORDER BY has no effect on the result, because rows are collected into HashMaps.
        String selectAll = "SELECT * FROM " + tableName + " WHERE " + FLD_PROCESS_ID + "="+processID+" ORDER BY "+FLD_STAT_TGT_ID;

        Vector<Properties> queryResults = select(selectAll);

        for (Properties row : queryResults) {
            // A null or non-numeric ID, ParentID or type column throws NumberFormatException and
            // aborts the whole load.
            Integer id = new Integer(row.getProperty(FLD_STAT_TGT_ID));
            int parentId = Integer.parseInt(row.getProperty(FLD_PARENT_ID));
            String name = row.getProperty(FLD_STAT_TGT_NAME);
            String displayName = row.getProperty(FLD_DISPLAY_NAME);
            Integer type = new Integer(row.getProperty(FLD_STAT_TGT_CLS_ID));


            if (parentId != 0) {
                parentMap.put(id, parentId);
            }

            nameMap.put(id, name);
            typeMap.put(id, type);
            idDisplayNamesForPathMap.put(id,displayName);
        }

        // Reformat results to be in the format required
        for (Integer id : nameMap.keySet()) {
            // The key lists the row first and then its ancestors. For example, row 7 (type 2,
            // "cpu", parent 3) under row 3 (type 1, "host1", parent 0) with types {1:"Host",
            // 2:"CPU"} gives "CPU:cpu/Host:host1". A type id missing from statTargetTypes prints
            // as "null". Rows with identical paths share one key, and the last one visited, in
            // hash order, wins.
            String key = statTargetTypes.get(typeMap.get(id)) + ':' + nameMap.get(id);
            Integer current = id;
            // A parent id with no row of its own still adds one segment with nulls, then the walk
            // stops because that id has no entry in parentMap.
            while (parentMap.get(current) != null) {
                Integer parent = parentMap.get(current);
                key = key + "/" + statTargetTypes.get(typeMap.get(parent)) + ':' + nameMap.get(parent);
                current = parent;
            }
            // Each value is a two-element list: the Integer row ID, then the display name.
            List<Object> objs = new ArrayList<Object>();
            objs.add(id);
            objs.add(idDisplayNamesForPathMap.get(id));
            idDisplayNamesMap.put(key, objs);
        }
        return idDisplayNamesMap;
    }

    /**
     * Load all the stat target class ids that exist in the database for the specified process id
     *
     *
     * @param processId the process id to load statTargets for
     * @return a Vector<Integer> of the stat target class ids
     * @throws SQLException
     */
    public Vector<Integer> loadStatTargetClassIds(int processId) throws SQLException {
        //statement for loading
        String selectClassIdsStmt = "SELECT DISTINCT " + FLD_STAT_TGT_CLS_ID + " FROM ";
        selectClassIdsStmt += tableName;
        selectClassIdsStmt += " WHERE " + FLD_PROCESS_ID + " = ?";
        Vector<Integer> statTargetClassIds = new Vector<Integer>();

        // try-with-resources closes the statement and connection even when the query throws.
        try (Connection con = dbConn.getConnection(); PreparedStatement selectStmt = con.prepareStatement(selectClassIdsStmt)) {
            selectStmt.setInt(1, processId);

            try (ResultSet rs = selectStmt.executeQuery();) {
                @SuppressWarnings("unchecked")
                Vector<Properties> results = DbUtility.handleResultSet(rs);

                // No matches only logs at level 6, and the caller gets an empty Vector, not null.
                if (results.isEmpty()) {
                    Trace.trace("DB: Loading StatTarget classes for processId " + Integer.toString(processId) + " - no classes loaded.", 6);
                } else {
                    for (Properties row : results) {
                        int classId = Integer.parseInt(row.getProperty(FLD_STAT_TGT_CLS_ID));
                        statTargetClassIds.add(classId);
                        Trace.trace("DB: Loaded StatTarget class for processId " + Integer.toString(processId) + " - class id: " + classId, 6);
                    }
                }
            }
        }
        return statTargetClassIds;
    }

    /**
     * values must hold five strings in the order of cols. Indices 0, 1 and 3 are parsed as ints,
     * so a non-numeric entry throws NumberFormatException before anything is executed.
     */
    public int insertAndGenerateId(String[] values, String[] generatedColumns) throws SQLException {
        //SQL statement for insert
        String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
        // Stays -1 if the driver returns no generated key row.
        int id = -1;

        try (Connection con = dbConn.getConnection();
             PreparedStatement insert = createPreparedStatement(con, sql, dbConn.getJdbcDriver(), generatedColumns);) {
            int i = 1;
            insert.setInt(i++, Integer.parseInt(values[0]));
            insert.setInt(i++, Integer.parseInt(values[1]));
            insert.setString(i++, values[2]);
            insert.setInt(i++, Integer.parseInt(values[3]));
            insert.setString(i++, values[4]);

            Trace.trace("DB: Inserting persistent StatTarget - processId " + values[0] + ", classId " + values[1] + "', StatTarget name='" + values[2] + "', parentId " + values[3], 6);
            insert.execute();

            try (ResultSet rs = insert.getGeneratedKeys();) {
                if (rs.next()) {
                    id = rs.getInt(1);
                    Trace.trace("DB: Inserted persistent StatTarget '" + values[2] + "' got persistent StatTarget id " + Integer.toString(id), 6);
                }
            }
        }
        return id;
    }

    /**
     * values uses the first four entries of the insertAndGenerateId layout: process id, type id,
     * name, parent id. This lets a caller find an existing row before inserting.
     */
    public Vector<Properties> getMetricGroupDetails(String[] values) throws SQLException{
        String sql = "SELECT ID, DisplayName FROM metric_groups WHERE ProcessId=? AND MetricGroupTypeID=? AND Name=? AND ParentID=?";

        try (Connection con = dbConn.getConnection();
             PreparedStatement selectStmt = con.prepareStatement(sql)) {

            selectStmt.setInt(1, Integer.parseInt(values[0]));
            selectStmt.setInt(2, Integer.parseInt(values[1]));
            selectStmt.setString(3, values[2]);
            selectStmt.setInt(4, Integer.parseInt(values[3]));

            try (ResultSet rs = selectStmt.executeQuery();) {
                @SuppressWarnings("unchecked")
                Vector<Properties> results = DbUtility.handleResultSet(rs);

                // Returns null rather than an empty Vector when nothing matches, so callers must
                // null-check.
                if (results.isEmpty()) {
                    return null;
                } else {
                    return  results;
                }
            }

        }
    }

    public void updateMetricGroupDisplayName(int id, String newDisplayName) throws SQLException{
        String sql = "UPDATE metric_groups SET DisplayName=? WHERE ID=?";
        try (Connection con = dbConn.getConnection();
             PreparedStatement update = con.prepareStatement(sql);) {
            update.setString(1, newDisplayName);
            update.setInt(2, id);
            int rows = update.executeUpdate();

            // A count other than one, for example zero when the ID does not exist, is only logged;
            // no exception reaches the caller.
            if (rows != 1) {
                Trace.error("Attempt to UPDATE the metric group display name to " + newDisplayName + "' for '" + id + "' returned '" + rows + "'");
            }

        }
    }
    @Override
    public void insertMultiple(String[] values, PreparedStatement insert) {
    }

    @Override
    public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
        return null;
    }

    @Override
    public boolean insert(String[] values) {
        return false;
    }

    @Override
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        return false;
    }
}

/*
 * Maps topology group IDs to numeric row IDs in the process_groups table and creates a row when
 * none exists. getGroupId drives the flow: it calls loadGroupId, falls back to
 * insertNewProcessGroup on a miss, and reloads if that insert fails. Each method opens its own
 * connection from the shared DbConnection and closes it before returning, so the only state kept
 * between calls is the column list set in the constructor. updateName renames an existing row by
 * its numeric ID.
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
import java.util.Properties;
import java.util.Vector;

public class ProcessGroupsDAO extends GenericSQLTableDAO {

    public static final String TABLE_NAME = "process_groups";
    public static final int DATA_COLUMN_COUNT = 3;
    public static final String COL_NODE_ID = "ID";
    public static final String COL_NODE_NAME = "Name";
    public static final String COL_TOPOLOGY_ID = "TopologyID";

    public ProcessGroupsDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);

        // Only Name and TopologyID are listed because ID is generated by the database; this order
        // fixes the parameter positions in insertNewProcessGroup, where 1 is the name and 2 is the
        // topology ID.
        cols = new String[2];
        cols[0] = COL_NODE_NAME;
        cols[1] = COL_TOPOLOGY_ID;
    }

    /**
     * Get groupId for the given topology group ID. Return -1 if not found
     */
    public int loadGroupId(final String topologyGroupID) throws SQLException {
        String sql = "SELECT * FROM " + tableName + " WHERE " + COL_TOPOLOGY_ID + " = ?";

        Connection con = null;
        PreparedStatement selectStmt = null;
        ResultSet rs = null;
        int dbGroupId = -1;
        try {
            con = dbConn.getConnection();
            selectStmt = con.prepareStatement(sql);
            selectStmt.setString(1, topologyGroupID);
            rs = selectStmt.executeQuery();
            Vector<Properties> results = dbConn.handleResultSet(rs);
            // If several rows share the topology ID, the loop keeps the last row's ID; with no
            // rows dbGroupId stays -1. The column is read with the upper-cased key "ID".
            for (Properties row : results) {
                dbGroupId = Integer.parseInt(row.getProperty(COL_NODE_ID.toUpperCase()));
            }
        } catch (SQLException e) {
            throw e;
        } catch (Throwable t) {
            Trace.debug(t);
            throw new SQLException(t);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (selectStmt != null) {
                selectStmt.close();
            }
            if (con != null) {
                con.close();
            }
        }
        // Also logs the -1 not-found result.
        Trace.trace("DB: Loaded groupId for groupName '" + topologyGroupID + "': " + dbGroupId, 6);
        return dbGroupId;
    }

    /**
     * Insert a new process group to the database and return the auto generated id
     *
     * @param topologyGroupID the topology ID of the group
     * @param groupName the name of the group
     * @return the auto generated id or 0
     */
    public int insertNewProcessGroup(String topologyGroupID, String groupName) throws SQLException {
        Connection con = null;
        PreparedStatement insert = null;
        ResultSet rs = null;
        int keyValue = 0;
        try {
            con = dbConn.getConnection();
            String driver = dbConn.getJdbcDriver();
            String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
            // Oracle is given the key column by name so that it returns the generated ID, while
            // other drivers use the RETURN_GENERATED_KEYS flag. In both cases the key is read from
            // column 1 of getGeneratedKeys.
            if (DbUtility.isOracleDriver(driver)) {
                insert = con.prepareStatement(sql, new String[]{COL_NODE_ID});
            } else {
                insert = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            }

            insert.setString(1, groupName);
            insert.setString(2, topologyGroupID);

            Trace.trace("DB: Inserting Process Group " + groupName + " (" + topologyGroupID + ")", 6);
            insert.execute();
            rs = insert.getGeneratedKeys();
            // If the driver returns no key row, keyValue stays 0 and the caller receives 0 as the
            // ID.
            if (rs.next()) {
                keyValue = rs.getInt(1);
                Trace.trace("DB: Inserted Process Group " + groupName + " and got assigned ID " + keyValue, 6);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (insert != null) {
                insert.close();
            }
            if (con != null) {
                con.close();
            }
        }
        return keyValue;
    }

    @Override
    public boolean insert(String[] values, PreparedStatement insert)
            throws SQLException {
        return false;
    }

    @Override
    public void insertMultiple(String[] values, PreparedStatement insert)
            throws SQLException {
    }

    @Override
    public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
        return null;
    }

    /**
     * Returns the row ID for the topology group and creates the row under groupName if needed; SQL
     * errors are logged and never thrown. Outcomes: an existing row gives its ID, a new row gives
     * the generated key (or 0 if none came back), and a failed first load or a failed reload gives
     * -1.
     */
    public int getGroupId(String topologyGroupID, String groupName) {
        int dbGroupId = -1;
        try {
            dbGroupId = loadGroupId(topologyGroupID);
            if (dbGroupId == -1) {
                try {
                    dbGroupId = insertNewProcessGroup(topologyGroupID, groupName);
                } catch (SQLException e) {
                    // if we failed to insert a new group, it could be that some other thread (in a cluster environment)
                    // beat this thread in inserting the group.  Lets just reload the id
                    Trace.debug(e); // going to try to reload, if that fails its an issue.
                    try {
                        dbGroupId = loadGroupId(topologyGroupID);
                    } catch (SQLException e2) {
                        Trace.error(e2);
                    }
                }
            }
        } catch (SQLException e) {
            Trace.error(e);
        }
        return dbGroupId;
    }

    /**
     * Update a process group name.
     * @param dbId Process group ID value in the database
     * @param newName the new name of the group
     */
    public void updateName (int dbId, String newName) {
        Connection con = null;
        PreparedStatement update = null;
        try {
            con = dbConn.getConnection();

            String sql = "UPDATE " + tableName + " SET " + COL_NODE_NAME + "=? WHERE " + COL_NODE_ID + "=?";
            update = con.prepareStatement(sql);
            update.setString(1, newName);
            update.setInt(2, dbId);

            Trace.trace("DB: Updating Group name for " + dbId + " to " + newName, 6);
            // A dbId that matches no row changes nothing and raises nothing, and SQL errors are
            // only logged, so callers cannot tell from this method whether the rename took effect.
            update.execute();
        } catch (SQLException e) {
            Trace.error(e);
        } finally {
            // Close failures are caught and logged here, so an exception from close does not
            // replace one already logged from the update.
            try {
                if (update != null) {
                    update.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                Trace.error(e);
            }
        }
    }

}

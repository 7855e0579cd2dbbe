/*
 * Maps a topology service ID to a numeric row ID in the processes table, and creates the row the
 * first time the ID is seen. getProcessId drives the flow. It calls loadProcess, inserts when the
 * lookup finds nothing, then loads again to read the new ID. For an existing row it calls
 * updateName when the stored name differs. loadProcess reports a missing row with the ID -1, which
 * both insert and getProcessId test.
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
import java.util.Properties;
import java.util.Vector;

/**
 * a ProcessIDDAO class is used by the reporting API to save a reference of a 
 * Topology Service and the reporting API indexing process
 */
public class ProcessIDDAO extends GenericSQLTableDAO {

    public static final String TABLE_NAME = "processes";

    public static final int DATA_COLUMN_COUNT = 5;

    public static final String COL_NODE_ID= "ID";
    public static final String COL_NODE_NAME= "Name";
    public static final String COL_GROUP_ID = "GroupID";
    public static final String COL_HOSTNAME = "Host";
    public static final String COL_TOPOLOGY_ID = "TopologyID";
    
    /**
     * Constructor
     * @param dbConn database connection resources
     */
    public ProcessIDDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);
        // These four names fix the order of insert's parameters: index 1 is TopologyID, 2 is Name,
        // 3 is Host and 4 is GroupID. Values arrays passed to insert must use the same order.
        this.cols = new String[ 4 ];
        this.cols[ 0 ] = COL_TOPOLOGY_ID;
        this.cols[ 1 ] = COL_NODE_NAME;
        this.cols[ 2 ] = COL_HOSTNAME;
        this.cols[ 3 ] = COL_GROUP_ID;
    }

    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {

        DbProcess dbProcess = loadProcess(values[0]);
        // When a row is found the call returns true and writes nothing, so repeated calls for one
        // topology ID add no rows.
        if (-1 != dbProcess.id) { // already exists
           return true;
        } else {
            Trace.trace("DB: Inserting a row into process_id - ProcessName: " + values[0], 
                        6);
            insert.setString(1, values[0]); // TopologyID field
            insert.setString(2, values[1]); // name field
            insert.setString(3, values[2]); // Hostname field
            // values[3] must be a decimal integer; text such as "abc" throws NumberFormatException
            // out of this method.
            insert.setInt(4, Integer.parseInt(values[3])); // GroupID field
            // For an INSERT the JDBC execute call returns false, because its first result is an
            // update count, not a result set.
            return insert.execute();
         }
    }

    public void insertMultiple(String[] values, PreparedStatement insert) {
    }

    public Vector<ArrayList<String>> select(String[] where, PreparedStatement select) {
        return null;
    }

    /**
     * Builds the lookup query with one placeholder for the topology ID. The processes table is
     * aliased p and listed with process_groups aliased pg, and the only WHERE condition is on
     * p.TopologyID.
     */
    private String buildSelectAllCriteria() {
        StringBuilder rc = new StringBuilder();

        rc.append("SELECT p.").append(COL_NODE_ID).append(", p.").append(COL_NODE_NAME)
            .append(" FROM ").append(this.tableName).append(" p, ")
            .append("process_groups").append(" pg")
            .append(" WHERE p.").append(COL_TOPOLOGY_ID).append(" = ?");
        
        return rc.toString();
    }
    
    public DbProcess loadProcess(String topologyServiceID) throws SQLException {
        // When no row matches, -1 and null stay as the result, and callers read that as "not
        // found".
        int id = -1;
        String name = null;

        try (Connection con = dbConn.getConnection();
             PreparedStatement selectStmt = con.prepareStatement(buildSelectAllCriteria());
             ) {
            selectStmt.setString(1, topologyServiceID);
            try (ResultSet rs = selectStmt.executeQuery()) {
                Vector<Properties> results = DbUtility.handleResultSet(rs);
                // Each row overwrites id and name, so when several rows come back the last one is
                // returned.
                for (Properties res: results) {
                    // Reads the values under the upper-cased column names ID and NAME, so it
                    // relies on DbUtility.handleResultSet keying each row that way.
                    id = Integer.parseInt(res.getProperty(COL_NODE_ID.toUpperCase()));
                    name = res.getProperty(COL_NODE_NAME.toUpperCase());
                }
            }
        } catch (SQLException e) {
            throw e;
        } catch(Throwable t) {
            // Other failures are reported to the caller as an SQLException, never as a missing row.
            Trace.debug(t);
            throw new SQLException(t);
        }
        Trace.trace("DB: Loaded processId for processSignature '" + topologyServiceID +
                    "': " + id, 6);
        return new DbProcess(id, name);
    }

    public void updateName(int id, String name) {
        String query = "UPDATE " + this.tableName + " SET " + COL_NODE_NAME + "=? WHERE " + COL_NODE_ID + "=?";
        try (Connection con = dbConn.getConnection();
             PreparedStatement update = con.prepareStatement(query);
             ) {
            update.setString(1, name);
            update.setInt(2, id);
            Trace.trace("DB: Updating Process name for " + id + " to " + name, 6);
            update.execute();
        } catch (SQLException e) {
            // Failures are only logged, so the caller gets no signal that the name was not
            // changed.
            Trace.error(e);
        }
    }

    /**
     * Returns the row ID for the topology service, or -1 when the lookups fail. dbGroupId is
     * passed as its decimal text in the GroupID slot.
     */
    public int getProcessId(String topologyServiceID, String serviceName, String hostname, String topologyGroupId, 
                            int dbGroupId) {
        int id = -1;

        try {

            DbProcess p = loadProcess(topologyServiceID);
            id = p.id;
            if (-1 == id) {
                try {
                    insert(new String[]{topologyServiceID,
                                        serviceName,
                                        hostname,
                                        new Integer(dbGroupId).toString()
                    });
                    // The insert does not hand back the new ID, so a second lookup reads it from
                    // the table.
                    p = loadProcess(topologyServiceID);
                    id = p.id;
                } catch (SQLException e) {
                    Trace.debug(e);
                    // A failed insert is followed by one more lookup, so a row that exists by now
                    // still yields its ID. If that lookup fails too, id stays -1.
                    try {
                        DbProcess process = loadProcess(topologyServiceID);
                        id = process.id;
                    } catch (SQLException sqle) {
                        Trace.error(sqle);
                    }
                }
            } 
            else {
                // Keeps the stored name in step with the latest serviceName. For example, a stored
                // "orders" and a passed "orders-v2" trigger updateName with the found ID.
                if (!p.name.equals(serviceName)) {
                    updateName(p.id, serviceName);
                }
            }
        } catch (SQLException e) {
            Trace.error(e);
        }

        return id;
    }

    /**
     * Result holder for loadProcess; an id of -1 with a null name means no row matched.
     */
    public class DbProcess {
        public DbProcess(int id, String name) {
            this.id = id;
            this.name = name;
        }
        public int id;
        public String name;
    }
}

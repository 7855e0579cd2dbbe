/*
 * Writes and checks rows of metrics_data, each holding a timestamp, metric group id, metric type
 * id, time window type id and a long value. The values arrays are positional: [0] epoch
 * milliseconds, [1] group id, [2] metric type id, [3] time window type id, [4] value. This follows
 * the constructor's cols order, except that the query in exists names its columns directly. insert
 * executes one row and then closes the statement it was given. insertMultiple only queues a row on
 * the statement's batch and leaves execution to the caller. exists and timeWindowExists each take
 * their own connection from dbConn and close it before returning.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.GenericSQLTableDAO;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

public class MetricsDataDAO extends GenericSQLTableDAO {
    
    public static final int     DATA_COLUMN_COUNT = 5;
    public static final String  COL_TIME_WIN_TYPE = "TimeWindowTypeID";
    public static final String  COL_TIME_STAMP = "MetricTimestamp";
    public static final String  COL_VALUE = "Value";
    public static final String  COL_METRIC_ID = "MetricTypeID";
    public static final String  COL_STAT_TARGET_ID = "MetricGroupID";
    
    public static final String  TABLE_NAME = "metrics_data";
    
    public static final String  TIMESTAMP_FORMAT = "yyyy-MM-dd-HH:mm:ss";
    
    
    public MetricsDataDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);
        cols = new String[DATA_COLUMN_COUNT];
        int i=0;
        cols[i++] = COL_TIME_STAMP;
        cols[i++] = COL_STAT_TARGET_ID;
        cols[i++] = COL_METRIC_ID;
        cols[i++] = COL_TIME_WIN_TYPE;
        cols[i++] = COL_VALUE;
    }
    
    @Override
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        // A wrong-sized array returns false before anything is bound.
        if (values.length != cols.length) return false;

        Timestamp ts = new Timestamp( Long.parseLong(values[0]));

        insert.setTimestamp(1, ts);
        insert.setInt(2, Integer.parseInt(values[1]));
        insert.setInt(3, Integer.parseInt(values[2]));
        insert.setInt(4, Integer.parseInt(values[3]));
        insert.setLong(5, Long.parseLong(values[4]));
        // Succeeds when at least one row was reported as changed.
        boolean status  = insert.executeUpdate() > 0;
        // Closing here means the caller's statement cannot be used for a second insert, so each
        // call needs a freshly prepared statement.
        insert.close();
        return status;
    }
    
    @Override
    public void insertMultiple(String[] values, PreparedStatement insert) throws SQLException {
        // A wrong-sized array is skipped without any report, and the batch simply holds one row
        // fewer.
        if (values.length != cols.length) return;

        Timestamp ts = new Timestamp( Long.parseLong(values[0]));
        insert.setTimestamp(1, ts);
        insert.setInt(2, Integer.parseInt(values[1]));
        insert.setInt(3, Integer.parseInt(values[2]));
        insert.setInt(4, Integer.parseInt(values[3]));
        insert.setLong(5, Long.parseLong(values[4]));
        // Only queues the bound parameters; nothing reaches the database until the caller runs
        // executeBatch on this statement.
        insert.addBatch();
        
    }
    
    /**
     * True if a row exists with the same timestamp, group, metric type and time window; the value
     * is not compared. Any SQLException is traced and yields false. Opens and closes its own connection.
     */
    public boolean exists(String[] values) {
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            con = dbConn.getConnection();
            String sql = "SELECT COUNT(*) FROM "+tableName+" WHERE MetricTimestamp=? AND MetricGroupID=? AND MetricTypeID=? AND TimeWindowTypeID=?";
            statement = con.prepareStatement(sql);
            // Only SQLException is caught. A non-numeric field throws NumberFormatException, and
            // an array shorter than four throws an index exception; both escape the method instead
            // of returning false, though finally still closes the resources.
            Timestamp ts = new Timestamp( Long.parseLong(values[0]));
            statement.setTimestamp(1, ts);
            statement.setInt(2, Integer.parseInt(values[1]));
            statement.setInt(3, Integer.parseInt(values[2]));
            statement.setInt(4, Integer.parseInt(values[3]));
            rs = statement.executeQuery();
            // COUNT(*) always yields a single row, so the else branch is only a fallback. For
            // example, two matching rows give a count of 2 and so true.
            if( rs.next() )
            {
                return rs.getInt(1) > 0;
            }
            else
                return false;
        } 
        catch (SQLException e) {
            Trace.debug("exists: SQL error [" + e.getMessage() + "]");
            return false;
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (statement != null) statement.close();
                if (con != null) con.close();
            } catch (SQLException e) { }
        }
    }

    /**
     * The statement is prepared on each call and closed with its connection. Query errors
     * propagate, while errors closing the result set are only logged.
     */
    public boolean timeWindowExists(long timestamp, int timeWindowTypeID) throws SQLException
    {
        ResultSet rs = null;
        // Queries metrics_data by name rather than through tableName. The connection and
        // statement are closed when the call ends.
        try (Connection con = dbConn.getConnection();
             PreparedStatement metricsDataQuery = con.prepareStatement("SELECT COUNT(MetricTimestamp) FROM metrics_data WHERE MetricTimestamp=? AND TimeWindowTypeID=?"))
        {

            // The long is read as epoch milliseconds, the same form that insert parses from
            // values[0].
            metricsDataQuery.setTimestamp(1, new Timestamp(timestamp));
            metricsDataQuery.setInt(2, timeWindowTypeID);

            rs = metricsDataQuery.executeQuery();

            if( rs.next() )
            {
                // Counts rows for any group and metric type. For example, one row of another group
                // at the same timestamp and window still makes this true.
                return rs.getInt(1)!=0;
            }
            else
                return false;

        }
        finally
        {
            try
            {
                if(rs != null)
                    rs.close();
            }
            catch(SQLException ex)
            {
                Trace.error("Database error closing SQL query when checking timewindow.", ex);
            }
        }
    }
    
    @Override
    public Vector<ArrayList<String>> select(String[] values,
            PreparedStatement select) {
        return null;
    }
}

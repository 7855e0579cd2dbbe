package com.fenlefen.reporting.dao;

import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.GenericSQLTableDAO;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Access to metrics_data rows. Each row is keyed by timestamp, metric group, metric type and time
 * window type, and holds a long value.
 */
public class MetricsDataDAO extends GenericSQLTableDAO {
    /** Count of data columns used in inserts */
    public static final int DATA_COLUMN_COUNT = 5;

    // Other Field names aside from those defined in GenericSQLTableDAO
    public static final String COL_TIME_WIN_TYPE         = "TimeWindowTypeID";
    public static final String COL_TIME_STAMP            = "MetricTimestamp";
    public static final String COL_VALUE                 = "Value";
    public static final String COL_METRIC_ID             = "MetricTypeID";
    public static final String COL_STAT_TARGET_ID        = "MetricGroupID";

    public static final String TABLE_NAME   = "metrics_data";

    /** Date format for products of this class */
    public static final String TIMESTAMP_FORMAT            = "yyyy-MM-dd-HH:mm:ss";

    private ResourceBase resource              = new ResourceBase(MetricsDataDAO.class);

    /**
     * Constructor takes a connection.
     * @param dbConn The connection to use.
     */
    public MetricsDataDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);

        // This order is the positional layout that insert, insertMultiple and exists expect in
        // values. Index 0 is epoch milliseconds, 1 the group ID, 2 the metric type ID, 3 the time
        // window type ID and 4 the value.
        cols = new String[DATA_COLUMN_COUNT];
        cols[0] = COL_TIME_STAMP;
        cols[1] = COL_STAT_TARGET_ID;
        cols[2] = COL_METRIC_ID;
        cols[3] = COL_TIME_WIN_TYPE;
        cols[4] = COL_VALUE;
    }

    @Override
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {

        // An array of the wrong length is rejected before any parameter is set.
        if (values.length != cols.length) {
            return false;
        }

        // values[0] is milliseconds since the epoch, e.g. "60000" is one minute past it. Text that
        // does not parse throws NumberFormatException, not SQLException.
        Timestamp ts = new Timestamp(Long.parseLong(values[0]));

        insert.setTimestamp(1, ts);                            // fld_ts
        insert.setInt(2, Integer.parseInt(values[1]));         // fld_stat_target_id
        insert.setInt(3, Integer.parseInt(values[2]));         // fld_metric_type_id
        insert.setInt(4, Integer.parseInt(values[3]));         // fld_time_wnd_type_id
        insert.setLong(5, Long.parseLong(values[4]));          // fld_value

        boolean status = insert.executeUpdate() > 0;

        insert.close();
        return status;
    }

    /**
     * This method inserts multiple rows into the database in one batch process - the values will be put into the
     * preparedStatement provided, but the query will not be executed until
     * PreparedStatement.executeBatch is called.
     *
     * @param values Data to insert in the database.
     * @param insert Prepared statement to be used.
     * @throws SQLException If problem occurs during the bulk insert.
     */
    @Override
    public void insertMultiple(String[] values, PreparedStatement insert) throws SQLException {

        // A row of the wrong length is skipped silently, so the batch can hold fewer rows than
        // were offered.
        if (values.length != cols.length) {
            return;
        }

        Timestamp ts = new Timestamp(Long.parseLong(values[0]));

        insert.setTimestamp(1, ts);						// fld_ts
        insert.setInt(2, Integer.parseInt(values[1]));  // fld_stat_target_id
        insert.setInt(3, Integer.parseInt(values[2]));  // fld_metric_type_id
        insert.setInt(4, Integer.parseInt(values[3]));  // fld_time_wnd_type_id
        insert.setLong(5, Long.parseLong(values[4]));   // fld_value

        // Nothing reaches the database until the caller runs executeBatch on this statement.
        insert.addBatch();
    }

    public boolean exists(String[] values) {
        // Matches on the four key columns only. Value is not compared, so a row with the same key
        // and a different value still counts as existing.
        String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE " + MetricsDataDAO.COL_TIME_STAMP + "=? AND " +
                            MetricsDataDAO.COL_STAT_TARGET_ID + "=? AND " + MetricsDataDAO.COL_METRIC_ID + "=? AND " +
                            MetricsDataDAO.COL_TIME_WIN_TYPE + "=?";
        boolean status = false;
        try (Connection con = dbConn.getConnection();
        	 PreparedStatement statement = con.prepareStatement(sql)) {
            // Needs at least four entries, and a fifth is ignored. A NumberFormatException here is
            // not caught by the SQLException handler below.
            Timestamp ts = new Timestamp(Long.parseLong(values[0]));
            statement.setTimestamp(1, ts);                              // ts
            statement.setInt(2, Integer.parseInt(values[1]));     // stat target id
            statement.setInt(3, Integer.parseInt(values[2]));     // metric type id
            statement.setInt(4, Integer.parseInt(values[3]));     // Time Window Type

            try ( ResultSet rs = statement.executeQuery() ) {
            	if (rs.next()) {
            		status = (rs.getInt(1) > 0);
            	}
            }
        } catch (SQLException e) {
        	Trace.debug("exists: SQL error [" + e.getMessage() + "]");
        }

        // Any SQL error is traced and gives false.
        return status;
    }

/**
  * Checks if a time window with a certain Window ID and Timestamp already exists in the database.
  * @param timestamp the timestamp for the data.
  * @param timeWindowTypeID the time window ID.
  * @return <b>true</b> if a time window already exists.
  * @throws SQLException if a database access error occurs.
  */
    public boolean timeWindowExists(long timestamp, int timeWindowTypeID) throws SQLException {
        // Prepared on each call and closed, with its connection, when the call ends.
        try (Connection con = dbConn.getConnection();
             PreparedStatement metricsDataQuery = con.prepareStatement("SELECT COUNT(MetricTimestamp) FROM metrics_data WHERE " +
                                                                          "MetricTimestamp=? AND TimeWindowTypeID=?")) {
        metricsDataQuery.setTimestamp(1, new Timestamp(timestamp));
        metricsDataQuery.setInt(2, timeWindowTypeID);

        try ( ResultSet rs = metricsDataQuery.executeQuery() ) {
        	if (rs.next()) {
        		return (rs.getInt(1) != 0);
        	}
       }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.fenlefen.common.db.GenericSQLTableDAO#select(java.lang.String[], java.sql.PreparedStatement)
     */
    @Override
    public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
        return null;
    }


    /**
     * Runs the aggregate query and stores the data from the database as new time windows.
     *
     * @param instanceId Plugin instance ID.
     * @param fromTimeWindow Time window ID to get data for aggregation
     * @param toTimeWindow ID of the time window to save the aggregated data to.
     * @param startTimeWindow Start time for the time window to be created. eg first day in month.
     * @param endTimeWindow End time for the time window to be created. eg last day in month.
     * @return The number of database rows affected.
     *
     * @throws SQLException if there's a database issue
     */
    public int aggregateTimeWindowData(String instanceId,
                                       int fromTimeWindow, int toTimeWindow,
                                       Date startTimeWindow, Date endTimeWindow) throws SQLException {
    	// The query text and its placeholders live in the class resource bundle under this key, so
    	// changes to the SQL are made there.
    	String aggregationSql = resource.getResourceString("SELECT_AND_INSERT_AGGREGATED_TIME_WINDOW_METRICS");
    	
    	Trace.debug("aggregateTimeWindowData: SQL=[" + aggregationSql + "]");
        try (Connection con = dbConn.getConnection();
        	PreparedStatement selectStmt = con.prepareStatement(aggregationSql)) {

            int columnIdx = 1;
            // startTimeWindow is bound twice, as parameters 1 and 5. The resource SQL must have
            // exactly six placeholders in this order.
            selectStmt.setTimestamp(columnIdx++, new Timestamp(startTimeWindow.getTime()));
            selectStmt.setInt(columnIdx++, toTimeWindow);
            selectStmt.setString(columnIdx++, instanceId);
            selectStmt.setInt(columnIdx++, fromTimeWindow);
            selectStmt.setTimestamp(columnIdx++, new Timestamp(startTimeWindow.getTime()));
            selectStmt.setTimestamp(columnIdx++, new Timestamp(endTimeWindow.getTime()));
            // The select and the insert run as one statement. The result is the count of rows it
            // changed.
            return selectStmt.executeUpdate();
       }
    }
    
    
    /**
     * Get the metrics data for the specific time window in the specific interval.
     *
     * @param	timeWindowType	Type of time window required
     * @param	start		Start time of boundary window
     * @param	end			End time of boundary window
     * @throws SQLException SQL exception running the query
     */
    public Vector<Properties> getMetricsForTimeWindow(int timeWindowType, Date start, Date end) throws SQLException {
    	// BETWEEN includes both end points, so rows stamped exactly at start or end are returned.
    	String sql = "SELECT MetricTimestamp, MetricGroupID, MetricTypeID, Value FROM metrics_data WHERE TimeWindowTypeID=? AND MetricTimestamp BETWEEN ? AND ?";
    	Vector<Properties> results = null;
        try (Connection con = dbConn.getConnection();
            PreparedStatement selectStmt = con.prepareStatement(sql)) { 
            selectStmt.setInt(1, timeWindowType);
            selectStmt.setTimestamp(2, new Timestamp(start.getTime()));
            selectStmt.setTimestamp(3, new Timestamp(end.getTime()));
            try (ResultSet rs = selectStmt.executeQuery()) {
            	results = DbUtility.handleResultSet(rs);
            }
        }
    	return results;
    }
}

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
import java.util.Map;
import java.util.Vector;

/**
 * Data Access Object class for persisting metrics
 */
public class MetricsDataDAO extends GenericSQLTableDAO {
    public static final int DATA_COLUMN_COUNT = 5;
    public static final String COL_TIME_WIN_TYPE = "TimeWindowTypeID";
    public static final String COL_TIME_STAMP = "MetricTimestamp";
    public static final String COL_VALUE = "Value";
    public static final String COL_METRIC_ID = "MetricTypeID";
    public static final String COL_STAT_TARGET_ID = "MetricGroupID";
    
    public static final String TABLE_NAME = "metrics_data";
    
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd-HH:mm:ss";
    
    private ResourceBase resource = new ResourceBase(MetricsDataDAO.class);


    public MetricsDataDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);
        // values follow this order: epoch milliseconds, metric group id, metric type id, time
        // window type id, then the value as a long.
        cols = new String[DATA_COLUMN_COUNT];
        cols[0] = COL_TIME_STAMP;
        cols[1] = COL_STAT_TARGET_ID;
        cols[2] = COL_METRIC_ID;
        cols[3] = COL_TIME_WIN_TYPE;
        cols[4] = COL_VALUE;
    }
    
    /**
     * Insert the following array of Strings into the Metrics table. The values
     * array must follow the correct sequence for insertion into the
     * metric table.
     */
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        if(values.length != cols.length) {
            return false;
        }

        // For example, "60000" becomes one minute past the epoch. Non-numeric fields throw
        // NumberFormatException before execute.
        final Timestamp ts = new Timestamp(Long.parseLong(values[0]));

        insert.setTimestamp(1 , ts);
        insert.setInt(2,  Integer.parseInt(values[1]));
        insert.setInt(3,  Integer.parseInt(values[2]));
        insert.setInt(4, Integer.parseInt(values[3]));
        insert.setLong(5,  Long.parseLong(values[4]) );
        final boolean status = insert.executeUpdate() > 0;
        // The caller's statement is closed here, so it cannot be reused after this call.
        insert.close();
        return status;        
    }
    
    public void insertMultiple(String[] values, PreparedStatement insert) throws SQLException {
        // A wrong-length array is skipped silently, with no row queued.
        if(values.length != cols.length) {
            return;
        }
        final Timestamp ts = new Timestamp(Long.parseLong(values[0]));

        insert.setTimestamp(1 , ts);
        insert.setInt(2,  Integer.parseInt(values[1]));
        insert.setInt(3,  Integer.parseInt(values[2]));
        insert.setInt(4, Integer.parseInt(values[3]));
        insert.setLong(5,  Long.parseLong(values[4]) );
        // This only queues the row. Nothing reaches the database until the caller runs
        // executeBatch.
        insert.addBatch();
    }
    
    /**
     * Returns true if this metrics data (time stamp, stat target id, metric id, time window id) exists in
     * the metrics_data table, using the values passed into the method.
     */
    public boolean exists(String values[]) {
        // Value is not part of the match, so a row with the same key but a different value still
        // counts as existing.
        final String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE " + COL_TIME_STAMP + "=? AND " +
                                                                             COL_STAT_TARGET_ID + "=? AND " + 
                                                                             COL_METRIC_ID + "=? AND " +
                                                                             COL_TIME_WIN_TYPE + "=?";
        
        try (final Connection con = this.dbConn.getConnection(); final PreparedStatement statement = con.prepareStatement(sql)) {
            // Malformed numbers throw NumberFormatException to the caller. Only SQLException is
            // traced and turned into false, the same answer as a missing row.
            final Timestamp ts = new Timestamp(Long.parseLong(values[0]));
            statement.setTimestamp(1, ts);
            statement.setInt(2, Integer.parseInt(values[1]));
            statement.setInt(3, Integer.parseInt(values[2]));
            statement.setInt(4, Integer.parseInt(values[3]));
            try (final ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                } 
            }   
        } catch (SQLException e) {
            Trace.debug("exists: SQL error [" + e.getMessage() + "]");
            return false;
        }
        return false;
    }
    
    /**
     * Check whether there are any metrics data entries defined for a given time window
     * 
     * @param timestamp time stamp to check
     * @param timeWindowTypeID time window/time window type to check for
     * 
     * @return true when there are entries in <code>metrics_data</code> with a <code>TimeWindowTypeID</code> equal
     * to <code>timeWindowTypeID</code> and a <code>MetricTimestamp</code> equal to <code>timestamp</code>, false otherwise
     * @throws SQLException
     */
    public boolean timeWindowExists(long timestamp, int timeWindowTypeID) throws SQLException {  
    	// The query is prepared on each call and closed, with its connection, when the call ends.
    	try (final Connection con = this.dbConn.getConnection();
    	     final PreparedStatement metricsDataQuery = con.prepareStatement("SELECT COUNT(" + COL_TIME_STAMP + ") FROM " + TABLE_NAME + " WHERE " + COL_TIME_STAMP + "=? AND " + COL_TIME_WIN_TYPE + "=?")) {
    	metricsDataQuery.setTimestamp(1, new Timestamp(timestamp));
    	metricsDataQuery.setInt(2, timeWindowTypeID);
    	
    	 try (final ResultSet rs = metricsDataQuery.executeQuery()) {        	
             if(rs.next()){
            	 // Any nonzero count means the window already has data.
            	 return rs.getInt(1) != 0;
             } else {
            	 return false;
             }
         } 
    	}
    }    
    
    public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
        return null;
    }
    
    /**
     * Aggregates metrics for a given time window into a higher time window, using the aggregation
     * SQL loaded from the resource bundle.
     * 
     * @param instanceId instanceId of the Metric group ids being aggregated
     * @param fromTimeWindow the time window type to be aggregated from
     * @param toTimeWindow the time window type data will be aggregated up to
     * @param startTimeWindow The start time of the rolled up time window
     * @param endTimeWindow The end time of the rolled up time window
     *  
     * @return the number of rows that were updated     
     * @throws SQLException 
     */
   public int aggregateTimeWindowData(String instanceId, int fromTimeWindow, int toTimeWindow, Date startTimeWindow, Date endTimeWindow) throws SQLException {
    	// The SQL comes from the resource bundle. Its six placeholders must match the bindings
    	// below in order: rolled-up start, target window, instance id, source window, range start,
    	// range end.
    	String aggregationSql = resource.getResourceString("SELECT_AND_INSERT_AGGREGATED_TIME_WINDOW_METRICS");

        Trace.debug("aggregateTimeWindowData: SQL=[" + aggregationSql + "]");        
    	try (final Connection con = this.dbConn.getConnection();
    	         final PreparedStatement selectStmt = con.prepareStatement(aggregationSql)) {
    		// The start time is bound twice: once as the timestamp stored on the rolled-up rows
    		// and once as the lower bound of the range.
    		selectStmt.setTimestamp(1, new Timestamp(startTimeWindow.getTime()));	//start time of rolled up time window
            selectStmt.setInt(2, toTimeWindow);	//to time window
            selectStmt.setString(3, instanceId);
            selectStmt.setInt(4, fromTimeWindow);
            selectStmt.setTimestamp(5, new Timestamp(startTimeWindow.getTime()));
            selectStmt.setTimestamp(6, new Timestamp(endTimeWindow.getTime()));
            return selectStmt.executeUpdate();
    	}
    }
   
   /**
    * Get all metrics_data entries for a given time window
    * 
    * @param timeWindowType time window (seconds, minute, hour etc) for which metrics_data entries are required
    * @param start start of the time window to list
    * @param end end of the time window to list
    * 
    * @return Vector&lt;Map&lt;String, String&gt;&gt; where Map keys map to db column names as defined in {@link MetricsDataDAO MetricsDataDAO}
    * @throws SQLException
    */
   public Vector<Map<String, String>> getMetricsForTimeWindow(final int timeWindowType, final Date start, final Date end) throws SQLException  {
	   // BETWEEN includes both ends, so rows stamped exactly at start or end are returned.
	   // TimeWindowTypeID is not selected, so each map holds only the four listed columns.
	   final String sql = "SELECT " + COL_TIME_STAMP + ", " + COL_STAT_TARGET_ID + ", " + COL_METRIC_ID + ", " + COL_VALUE + " FROM " + TABLE_NAME + " WHERE " + 
			   					   COL_TIME_WIN_TYPE + "=? AND " +
			   					   COL_TIME_STAMP + " BETWEEN ? AND ?";

	   Vector<Map<String, String>> results = null;		   
       try (final Connection con = this.dbConn.getConnection();
                final PreparedStatement selectStmt = con.prepareStatement(sql)) {        	
       	  	selectStmt.setInt(1, timeWindowType);
       	  	selectStmt.setTimestamp(2, new Timestamp(start.getTime()));
       	  	selectStmt.setTimestamp(3, new Timestamp(end.getTime()));
       	  	try (final ResultSet rs = selectStmt.executeQuery()) {        			
       	  		results = DbUtility.handleResultSet(rs);
       	  	}
       }    	   
	   return results;
   }
}

package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * TypesDAO implementation. This class provides
 * database access data objects for MetricTypes.
 *
 */
public class MetricTypesDAO extends TypesDAO {
    /** Table name */
    public static final String TABLE_NAME               = "metric_types";
    /** Metric name field */
    public static final String FLD_NAME                 = "Name";
    /** Metric aggregation name field */
    public static final String FLD_AGG_FUNCTION         = "AggregationFunction";

    /** Count of fields used (excluding ID) */
    public static final int DATA_COLUMN_COUNT = 2;


    /**
     * Constructor takes a database connection
     * @param dbConn Database connection
     */
    public MetricTypesDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);

        // The order of cols fixes the parameter order in addInsertNewTypeParams: Name is parameter
        // 1 and AggregationFunction is parameter 2.
        cols = new String[DATA_COLUMN_COUNT];
        cols[0] = FLD_NAME;
        cols[1] = FLD_AGG_FUNCTION;
    }

    /**
     * Insert the values into the prepared statement.
     *
     * @param insert Prepared statement to set with relevant values.
     * @param  values Values to be inserted into table.
     *
     * @throws SQLException If various database issues occur during insertion.
     */
    @Override
    protected void addInsertNewTypeParams(PreparedStatement insert, String[] values) throws SQLException {
        // values must hold at least two entries in cols order. A shorter array throws
        // ArrayIndexOutOfBoundsException before anything is bound.
        insert.setString(1, values[0]);
        insert.setString(2, values[1]);
    }

    /**
     * Find all metric names matching the supplied aggregation function.
     *
     * @param	aggFunction		The metric aggregation function to match
     * @return	List of metric names 
     */
    public List<String> getMetricsForAggFunction(String aggFunction) throws SQLException {
    	// Returns an empty list, never null, when no metric uses the function. SQL errors go to
    	// the caller.
    	List<String> metricNames = new ArrayList<>();
    	String sql = "SELECT Name FROM metric_types WHERE AggregationFunction=?";
        try (Connection con = dbConn.getConnection();
            PreparedStatement selectStmt = con.prepareStatement(sql)) { 
            selectStmt.setString(1, aggFunction);
            try (ResultSet rs = selectStmt.executeQuery()) {
	            while (rs.next()) {
	               	// Reads by column label, so the selected column must stay named as FLD_NAME.
	               	metricNames.add(rs.getString(FLD_NAME));
	            }
            }
        }
    	return metricNames;
    }

    
}

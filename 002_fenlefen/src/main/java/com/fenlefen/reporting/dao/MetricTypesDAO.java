package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object class for persisting metric types
 */

public class MetricTypesDAO extends TypesDAO {
	public static final String TABLE_NAME = "metric_types";

	public static final String FLD_NAME = "Name";
	public static final String FLD_AGG_FUNCTION="AggregationFunction";
	
	public static final int DATA_COLUMN_COUNT = 2;
	
    public MetricTypesDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);
        // values[0] is the Name and values[1] the AggregationFunction. This matches the parameter
        // positions in addInsertNewTypeParams.
        cols = new String[DATA_COLUMN_COUNT];
        cols[0] = FLD_NAME;
        cols[1] = FLD_AGG_FUNCTION;
    }
    
    @Override
    protected void addInsertNewTypeParams(PreparedStatement insert, String[] values) throws SQLException {
	       insert.setString(1,  values[0] );
	       insert.setString(2,  values[1] );
   }
    
    /**
     * Returns a list of Metric names that have a specific type of Aggregation Function
     * 
     * @param aggFunction  the aggregation function
     * 
     * @return a list of Metric names for the Aggregation Function specified
     * @throws SQLException
     */
    public List<String> getMetricsForAggFunction(String aggFunction) throws SQLException {
    	final List<String> metricNames = new ArrayList<>();        
        // The aggregation function is bound as a parameter. Only the constant column and table
        // names are concatenated.
        final String sql = "SELECT " + FLD_NAME + " FROM " + tableName + " WHERE " + FLD_AGG_FUNCTION + "=?" ;
        try (final Connection con = this.dbConn.getConnection(); final PreparedStatement selectStmt = con.prepareStatement(sql)) {
        	selectStmt.setString(1, aggFunction);
            try (final ResultSet rs = selectStmt.executeQuery()) {
                while(rs.next()) {
                	// No match gives an empty list, never null. SQLExceptions propagate to the
                	// caller.
                	metricNames.add(rs.getString(FLD_NAME));
                }
            }
        }
        return metricNames;
    }

}

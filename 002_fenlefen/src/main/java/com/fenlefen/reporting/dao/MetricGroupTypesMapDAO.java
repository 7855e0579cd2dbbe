package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbNames;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Manages map between metrics and metric groups
 *
 */
public class MetricGroupTypesMapDAO implements DbNames {
    
    /**
     * Every method takes its own connection from this source and closes it through
     * try-with-resources.
     */
    protected final DbConnection dbCon;
    
    protected static final String TABLE_NAME = "metric_group_types_map";
    
    public MetricGroupTypesMapDAO(final DbConnection dbCon) {
        this.dbCon = dbCon;
    }
    
    /**
     * Determines whether the <code>MetricGroupTypeID</code>, <code>MetricTypeID</code> pair exist on the
     * <code>TABLE_NAME</code> table.
     * @param metricGroupTypeId 
     * @param metricTypeId
     * @return <code>true</code> if exists; <code>false</code> if not.
     */
    public boolean exists(int metricGroupTypeId, int metricTypeId) {
        final String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE MetricGroupTypeID = ? AND MetricTypeID = ?";
        boolean status = false;
        try (final Connection connection = this.dbCon.getConnection();
                final PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, metricGroupTypeId);
            statement.setInt(2, metricTypeId);
            try (final ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    // Only a count of exactly one counts as present. A database error is logged
                    // and reported as false.
                    status = rs.getInt(1) == 1;
                }
            }
            
        } catch (SQLException ex) {
            Trace.error(ex);
        }
        return status;
    }
    
    /**
     * Inserts a <code>MetricGroupTypeId</code>, <code>MetricTypeId</code> record into the <code>TABLE_NAME</code> 
     * table.
     * @param metricGroupTypeId the metric group type ID
     * @param metricTypeId the metric type ID
     */
    public boolean insert(int metricGroupTypeId, int metricTypeId) {
        final String sql = "INSERT INTO " + TABLE_NAME + "(MetricGroupTypeID, MetricTypeID) VALUES(?,?)";
        boolean status = false;
        try (final Connection connection = this.dbCon.getConnection();
                final PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, metricGroupTypeId);
            statement.setInt(2, metricTypeId);
            status = statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            // A failed insert still reports success when the pair is found afterwards, as with a
            // duplicate-key rejection. The exception is logged only when the pair is still absent.
            status = exists(metricGroupTypeId, metricTypeId);
            if (!status) {
                Trace.error(ex);
            }
        }
        return status;
    }
}

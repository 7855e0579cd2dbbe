package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbNames;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data access manager for the MetricGroupTypesMap instances
 * A MetricGroupTypesMap provides a link between a MetricGroupType and the MetricTypes that are to be collected in 
 * metric groups of that type.
 *
 */
public class MetricGroupTypesMapDAO implements DbNames {

	/**	Database connection */
	protected final DbConnection dbCon;
	
	/** Table name */
	protected final static String TABLE_NAME = "metric_group_types_map";		

	
	/**
	 * Constructor takes a database connection
	 * @param	dbCon	The database connection
	 */
	public MetricGroupTypesMapDAO(DbConnection dbCon) {
		this.dbCon = dbCon;
	}

	/**
	 * Check to see if a metric group type map entry exists.
	 * @param metricGroupTypeId	Metric group type ID
	 * @param metricTypeId	Metric type ID
	 * @return True if the map already exists
	 */
	public boolean exists(final int metricGroupTypeId, final int metricTypeId) {

		// Counts rows for the pair. The two parameters are bound by position, so their order must
		// match the placeholders.
		String sql = "SELECT COUNT(*) FROM " + TABLE_NAME 
						+ " WHERE MetricGroupTypeID = ? AND MetricTypeID = ?";

		boolean status = false;
		try ( Connection connection = dbCon.getConnection();
				   PreparedStatement statement = connection.prepareStatement(sql) ) {
			statement.setInt(1, metricGroupTypeId);
			statement.setInt(2, metricTypeId);
	
			try ( ResultSet rs = statement.executeQuery() ) {
				// get the one and only count column
				if (rs.next()) {
					// Only a count of exactly one reports the pair as present. No row or any other
					// count leaves false.
					status = (rs.getInt(1) == 1);
				}
			}
		} catch (SQLException ex) {
			// A database error is logged and returned as false, the same result as a missing pair.
			Trace.error(ex);
		}

		return status;
	}

	/**
	 * Insert a new metric group type map entry into the database if it doesn't already exist. 
	 * @param metricGroupTypeId	Metric group type ID
	 * @param metricTypeId	Metric type ID
	 * @return True if successful, false otherwise.
	 */
	public boolean insert(final int metricGroupTypeId, final int metricTypeId) {

		String sql = "INSERT INTO " + TABLE_NAME 
						+ "(MetricGroupTypeID, MetricTypeID) VALUES(?,?)";

		boolean status = false;
		try ( Connection connection = dbCon.getConnection();
			   PreparedStatement statement = connection.prepareStatement(sql) ) {
			statement.setInt(1, metricGroupTypeId);
			statement.setInt(2, metricTypeId);

			status = statement.executeUpdate() > 0;
		} catch (SQLException ex) {
			// the failure can be ignored if the row already exists
			status = exists(metricGroupTypeId, metricTypeId);
			// An insert failure that leaves the pair in the table counts as success. Only a
			// failure with no matching row is logged.
			if (!status) {
				Trace.error(ex);
			}
		}

		return status;
	}
}

/*
 * Applies TypesDAO's shared behaviour to the metric_types table.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;

public class MetricTypesDAO extends TypesDAO {

	public static final String TABLE_NAME = "metric_types";

	public MetricTypesDAO(DbConnection dbConn) {
		super(dbConn, TABLE_NAME);
	}
}

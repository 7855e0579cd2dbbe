/*
 * Binds TypesDAO's shared ID and Name type logic to the metric_group_types table.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;

public class StatTargetTypesDAO extends TypesDAO {

	public static final String TABLE_NAME = "metric_group_types";
	
	
	public StatTargetTypesDAO(DbConnection dbConn){
		super(dbConn, TABLE_NAME);
	}
	
}

/*
 * Binds TypesDAO's shared ID and Name type logic to the time_window_types table.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;

public class TimeWindowTypesDAO extends TypesDAO {

	public static final String TABLE_NAME = "time_window_types";
	
	
	public TimeWindowTypesDAO(DbConnection dbConn){
		super(dbConn, TABLE_NAME);
	}

}

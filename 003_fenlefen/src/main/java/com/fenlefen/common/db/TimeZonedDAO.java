/*
 * Base for read-only DAOs over a time window. Subclasses supply the column names and map each
 * result row to an object array. fillVals prepares the given SQL, binds startTime and endTime as
 * its first two parameters when both are set, and collects one mapped array per row. Column
 * headers are built lazily from getColumnNames and cached.
 */
package com.fenlefen.common.db;

import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class TimeZonedDAO extends GenericSQLDAO implements ITableDAO {
	
	/**
	 * Built on first getColumnHeaders call and reused afterwards.
	 */
	protected ArrayList<ColumnHeader> headers;
	
	protected Date startTime, endTime;	
	protected String dateFormat = "yyyy-MM-dd-HH:mm:ss";
	protected DateFormat titleDF = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

	public List<ColumnHeader> getColumnHeaders(){
		if(headers == null){
			String[] columns = getColumnNames();
			headers = new ArrayList<ColumnHeader>();
			for(int i=0; i < columns.length; i++){
				headers.add(new ColumnHeader(columns[i]));
			}
		}
		
		return headers;
	}
	
	public void setTimeZone(TimeZone tz) {
		Trace.debug("Setting dao timezone to : " + tz);
		// Only the title formatter gets the zone; the timestamps bound in fillVals come from the
		// raw epoch millis.
		titleDF.setTimeZone(tz);
	}

	protected abstract String[] getColumnNames();
	protected abstract Object[] getValsFromRow(ResultSet rs) throws SQLException;
	
	public TimeZonedDAO(DbConnection dbc){
		super(dbc);
	}

	protected List<Object[]> fillVals(String sql) throws SQLException {			
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		List<Object[]> list = new ArrayList<Object[]>();
		
		try{
			conn = dbConn.getConnection();
	
			st = conn.prepareStatement(sql);				
			
			if(Trace.isDebugEnabled()){
				Trace.debug("TimeZonedDAO: sql="+sql);
			}
			
			//Have to set dates before we execute
			if(startTime != null && endTime != null){
				st.setTimestamp(1, new Timestamp(startTime.getTime()));
				st.setTimestamp(2, new Timestamp(endTime.getTime()));
			}					
			
			rs = st.executeQuery();
			
			while(rs.next()){
				list.add(getValsFromRow(rs));
			}
		}catch(SQLException sqe){
			Trace.error("Problem getting values from db", sqe);
			throw sqe;
		}finally{
			// Closes the result set, statement and connection whether the query succeeded or
			// threw.
			closeAll(rs, st, conn);
		}
		
		return list;				
	}

}

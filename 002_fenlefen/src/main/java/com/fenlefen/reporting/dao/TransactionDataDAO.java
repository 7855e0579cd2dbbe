/*
 * Writes and reads per-message attribute rows in transaction_data. Each row holds a process ID, a
 * message ID, a timestamp and one attribute name/value pair. insert executes a single row at once,
 * while insertMultiple only binds the row and adds it to the caller's batch.
 * getCustomMessageAttributes returns every name/value row for one message ID.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.GenericSQLTableDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class TransactionDataDAO extends GenericSQLTableDAO {

	public static final String TABLE_NAME = "transaction_data";
	public static final int DATA_COLUMN_COUNT = 5 ;
	
	public static final String COL_PROCESS_ID = "ProcessID";
	public static final String COL_MESSAGE_ID = "MessageID";
	public static final String COL_TIMESTAMP = "TransactionTimestamp";
	public static final String COL_ATTRIBUTE_NAME = "AttributeName"	;	
	public static final String COL_ATTRIBUTE_VALUE = "AttributeValue";
	
	
	public TransactionDataDAO(DbConnection dbConn) {
		super(dbConn, TABLE_NAME);
		// This order is the five-element values layout that both insert methods expect.
		cols= new String[5];
		cols[0] = COL_PROCESS_ID;
		cols[1] = COL_MESSAGE_ID;
		cols[2] = COL_TIMESTAMP;
		cols[3] = COL_ATTRIBUTE_NAME;
		cols[4] = COL_ATTRIBUTE_VALUE;
	}
	
	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
		// A values array of any length other than five is ignored, and the method reports false.
		if (values.length != cols.length) {
			return false;
		}
		
		insert.setInt(		1	, Integer.parseInt(values[0]));
		insert.setString(	2	, values[1]);
		// values[2] holds milliseconds since the epoch as a decimal string. Non-numeric input
		// throws NumberFormatException.
		Timestamp ts = new Timestamp(Long.parseLong(values[2]));
		insert.setTimestamp(3	, ts);
		insert.setString(	4	, values[3]);
		insert.setString(	5	, values[4]);

		boolean status = insert.execute();
		// The caller's statement is closed here, so each statement serves one insert only.
		insert.close();
		return status;
		
	}

	
	@Override
	public void insertMultiple(String[] values, PreparedStatement insert) throws SQLException {
		if (values.length != cols.length) {
			return;
		}
	
		insert.setInt(		1	, Integer.parseInt(values[0]));
		insert.setString(	2	, values[1]);
		Timestamp ts = new Timestamp(Long.parseLong(values[2]));
		insert.setTimestamp(3	, ts);
		insert.setString(	4	, values[3]);
		insert.setString(	5	, values[4]);
		// Nothing runs here; the caller must call executeBatch on the statement to write the
		// batched rows.
		insert.addBatch();
	}
	
	@Override
	public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
		return null;
	}
	
	public Vector<Map<String,String>> getCustomMessageAttributes(final String messageId) throws SQLException {
		String sql = "SELECT " + COL_ATTRIBUTE_NAME + ", " + COL_ATTRIBUTE_VALUE + " FROM " + TABLE_NAME + " WHERE " + COL_MESSAGE_ID + "=?";
		
		ResultSet rs = null;
		Vector<Map<String,String>> res = null;
		try(Connection con = dbConn.getConnection();
			PreparedStatement selectStmt = con.prepareStatement(sql))  {
			selectStmt.setString(1, messageId);

			rs = selectStmt.executeQuery();
			// Returns one map per attribute row. Exceptions from the query propagate after the
			// finally block closes the result set.
			res = DbUtility.handleResultSet(rs);
		}
		finally {
			DbUtility.closeResultSet(rs);
		}
		
		return res;
	}
	
	
}

/*
 * Writes transaction attribute rows into transaction_data from a five-string array: process ID,
 * message ID, timestamp in epoch milliseconds, attribute name and attribute value. insert binds
 * one row, executes it and closes the statement. insertMultiple binds the same way but only queues
 * the row with addBatch and leaves running the batch to the caller.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.GenericSQLTableDAO;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Data access class for the Transaction Data table. Used to insert  data
 */
public class TransactionDataDAO extends GenericSQLTableDAO
{
	
	public static final String TABLE_NAME = "transaction_data";
	public static final int DATA_COLUMN_COUNT = 5;
	public static final String COL_PROCESS_ID = "ProcessID";
	public static final String COL_MESSAGE_ID = "MessageID";
	public static final String COL_TIMESTAMP = "TransactionTimestamp";
	public static final String COL_ATTRIBUTE_NAME = "AttributeName";
	public static final String COL_ATTRIBUTE_VALUE = "AttributeValue";

	public TransactionDataDAO(DbConnection dbConn)
	{
		super(dbConn, TABLE_NAME);
		cols = new String[DATA_COLUMN_COUNT];
		cols[0] = COL_PROCESS_ID;
		cols[1] = COL_MESSAGE_ID;
		cols[2] = COL_TIMESTAMP;
		cols[3] = COL_ATTRIBUTE_NAME;
		cols[4] = COL_ATTRIBUTE_VALUE;		
	}
	
	@Override
	public boolean insert(String[] values, PreparedStatement insert) throws SQLException
	{
		// An array of the wrong length is rejected without error: insert returns false and
		// insertMultiple returns without queuing anything.
		if (values.length != cols.length)
			return false;
		
		insert.setInt(1, Integer.parseInt(values[0]));
		insert.setString(2, values[1]);
		
		// values[2] holds epoch milliseconds, so "1500" becomes 1.5 seconds after the epoch. A
		// non-numeric string here, or at index 0, throws NumberFormatException.
		Timestamp ts = new Timestamp(Long.parseLong(values[2]));		
		insert.setTimestamp(3, ts);
		
		insert.setString(4, values[3]);
		insert.setString(5, values[4]);
		
		// execute returns true only when the statement produces a ResultSet, so for this INSERT
		// the status is normally false even on success. The statement is closed here, and the
		// caller cannot reuse it.
		boolean status = insert.execute();
		insert.close();
		return status;
	}

	@Override
	public void insertMultiple(String[] values, PreparedStatement insert)
			throws SQLException
	{
		if (values.length != cols.length)
			return;
		
		insert.setInt(1, Integer.parseInt(values[0]));
		insert.setString(2, values[1]);
		
		Timestamp ts = new Timestamp(Long.parseLong(values[2]));
		insert.setTimestamp(3, ts);
		
		insert.setString(4, values[3]);
		insert.setString(5, values[4]);
		// Queued rows are written only when the caller runs executeBatch on this statement, which
		// stays open.
		insert.addBatch();		
	}

	@Override
	public Vector<ArrayList<String>> select(String[] values,
			PreparedStatement select)
	{
		// do nothing for now. 
		return null;
	}

}

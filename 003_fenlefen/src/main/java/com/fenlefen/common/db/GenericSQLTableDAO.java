/*
 * Abstract DAO for one table whose column names a subclass stores in cols. Each public method
 * opens its own connection from dbConn and prepares a statement. The insert methods build "INSERT
 * INTO table (cols) values" for cols.length columns. They hand the prepared statement to the
 * abstract insert or insertMultiple, which bind and execute it. The statement and then the
 * connection are closed in finally. select runs caller-supplied SQL and converts rows through
 * dbConn.handleResultSet.
 */
package com.fenlefen.common.db;

import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public abstract class GenericSQLTableDAO extends GenericSQLDAO
{
	protected String tableName;
	/**
	 * Must be set by the subclass before any insert or getColumnNamesString call, since both read
	 * its length.
	 */
	protected String[] cols;

	public GenericSQLTableDAO(DbConnection dbConn, String _tableName)
	{
		super(dbConn);
		this.tableName = _tableName;
	}

	
	/**
	 * Builds the parenthesised column list; for example cols {"id","name"} gives " (id, name) ".
	 * An empty cols gives " () ".
	 */
	public String getColumnNamesString()
	{
		String colnames = " (";
		
		// Add the names of the columns as required. 
		for (int i = 0; i < cols.length; i++){
			colnames += (i < cols.length-1)?cols[i] + ", " : cols[i]; 
		}
		
		colnames += ") ";
		
		return colnames;
	}
	
	/**
	 * Oracle needs explicit column names to return generated keys, so generatedColumns is used
	 * only there; other drivers ask for RETURN_GENERATED_KEYS. isOracleDriver throws SQLException
	 * for an unrecognised driver name.
	 */
	public boolean insert(String[] values, String[] generatedColumns) throws SQLException
	{
		Connection con = null;
		PreparedStatement insert = null;
		try
		{
			con = dbConn.getConnection();			
			final String driver = dbConn.getJdbcDriver();			
			// Get the columns to insert into the table
			final String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length); 			
			if(DbUtility.isOracleDriver(driver) == true) {
				insert = con.prepareStatement(sql, generatedColumns); 
			}
			else {
				insert = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			}			
			// The subclass must read any generated keys inside this call, because the statement
			// and connection are closed when it returns.
			return insert(values, insert);
		}
		finally
		{
			if (insert != null){insert.close();}
			if (con != null){con.close();}			
		}
	}
	
	/**
	 * Runs caller-supplied SQL as is, with no column list added.
	 */
	public boolean insert(String[] values, String sql) throws SQLException
    {
    	Connection con = null;
    	PreparedStatement insert = null;

    	try
    	{    		
    		con = dbConn.getConnection();    		  		
    		insert = con.prepareStatement(sql);    		
    		return insert(values, insert);
    	}
    	finally
    	{
    		if (insert != null){insert.close();}
    		if (con != null){con.close();}
    	}     	
    		
    }

	public boolean insert(String[] values) throws SQLException
	{
		Connection con = null;
		PreparedStatement insert = null;
		try
		{
			con = dbConn.getConnection();
			
			// Get the columns to insert into the table
			final String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length); 
			
			insert = con.prepareStatement(sql);
			
			// The values are formatted into the trace only when verbose tracing is on.
			if (Trace.isVerboseEnabled())
			{
				StringBuilder sb = new StringBuilder("DB: Running INSERT: "+sql+"; Values: ");
				for (String val : values)
				{
					sb.append("'"+val+"', ");
				}
				Trace.trace(sb.toString(), 6);
			}
			
			return insert(values, insert);
		}
		finally
		{
			if (insert != null){insert.close();}
			if (con != null){con.close();}
		}
	}

	/**
	 * Returns false at the first EXECUTE_FAILED entry; every other count, including
	 * SUCCESS_NO_INFO, passes.
	 */
	private boolean checkInsertResult(int[] insertCounts)
	{
		for (int i=0; i <insertCounts.length; i++)
		{
			if (insertCounts[i] == Statement.EXECUTE_FAILED)
			{
				Trace.error("Failed to execute; updateCount=Statement.EXECUTE_FAILED");
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty set returns false without opening a connection. Otherwise each row goes to the
	 * subclass insertMultiple, which is expected to add it to the batch, and one executeBatch runs
	 * them all.
	 */
	public boolean insertMultiple(Vector<String[]> valueSet) throws SQLException
	{
		if (!valueSet.isEmpty())
		{
			Connection con = null;
			PreparedStatement insert = null;
			try
			{
				con = dbConn.getConnection();
				
				// Get the columns to insert into the table
				final String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length); 
				
				insert = con.prepareStatement(sql);
				
				for (String[] values : valueSet)
				{	
					insertMultiple(values, insert);
				}
				
				// Now run the batch
				int[] insertCount = insert.executeBatch();
	
				return checkInsertResult(insertCount);
			}
			finally
			{
				if (insert != null){insert.close();}
				if (con != null){con.close();}
			}
		}
		else
		{
			return false;
		}
	}

	// Generic select method
	public Vector<Properties> select( final String sql) throws SQLException

	{
		// handleResultSet builds the result before finally closes the result set, the statement
		// and the connection, in that order.
		Connection con = null;
		PreparedStatement selectStmt = null;
		ResultSet rs = null;

		try
		{
			con = dbConn.getConnection();

			selectStmt = con.prepareStatement(sql);

			// Now run the query
			rs = selectStmt.executeQuery();

			return dbConn.handleResultSet(rs);
		}
		finally
		{
			if (rs != null){	rs.close();	}
			if (selectStmt != null){selectStmt.close();}
			if (con != null){con.close();	}
		}
	}

	/**
	 * Binds values to the prepared statement and executes it; the boolean result is returned by
	 * every public insert.
	 */
	public abstract boolean insert(String[] values, PreparedStatement insert) throws SQLException;
	
	/**
	 * Binds one row and adds it to the batch; executeBatch is run by the caller.
	 */
	public abstract void insertMultiple(String[] values, PreparedStatement insert) throws SQLException;

	// Generic select
	public abstract Vector<ArrayList<String>> select(String[] whereValues,PreparedStatement select);

}

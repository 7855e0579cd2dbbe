/*
 * Reads alert rows from the metrics_alerts table: either every alert for one message ID, or up to
 * 100 alerts from a start time with the gateway, host and group names joined in. Each static entry
 * point builds an inner query runner, stores its one parameter on it and calls getAlerts.
 * getAlerts takes the SQL and the parameter binding from two abstract hooks. The runners share the
 * static dbConn and connect lazily when class loading left it null, and each row comes back as a
 * map from upper-cased column label to typed value.
 */
package com.fenlefen.reporting.reporter.alerts;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.reporting.reporter.Reporter;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertServiceDAO {
	public static final String FLD_CREATOR_ID = "ProcessID";
	public static final String FLD_ID = "ID";
	public static final String FLD_CREATION_TIME = "AlertTimestamp";
	public static final String FLD_ALERT_LEVEL = "AlertLevel";
	public static final String FLD_ALERT_TYPE = "AlertType";
	public static final String FLD_MESSAGE = "Message";
	public static final String FLD_MESSAGE_ID = "MessageID";

	/**
	 * Binds the message ID as the only parameter and returns that message's alerts oldest first.
	 */
	private static String MESSAGE_ALERTS_SQL = "SELECT " + FLD_ID + ", " + FLD_CREATION_TIME + ", " + FLD_ALERT_LEVEL + ", " + FLD_ALERT_TYPE + ", " + FLD_MESSAGE + " "
			+ " FROM metrics_alerts WHERE " + FLD_MESSAGE_ID + " = ? ORDER BY " + FLD_CREATION_TIME + " ASC";

	/**
	 * The inner joins drop alerts whose process or process group row is missing. The aliases
	 * become the map keys GATEWAYNAME, HOST and GATEWAYGROUPNAME, and LIMIT keeps only the 100
	 * oldest alerts at or after the bound time.
	 */
	private static String SYSTEM_ALERTS_SQL = " SELECT "
			+ "     alerts.ID," 
			+ "     p.Name AS GATEWAYNAME," 
			+ "     p.Host AS HOST," 
			+ "     pg.Name AS GATEWAYGROUPNAME," 
			+ "     alerts.MessageID," 
			+ "     alerts.AlertTimestamp," 
			+ "     alerts.AlertLevel," 
			+ "     alerts.AlertType," 
			+ "     alerts.Message " 
			+ " FROM metrics_alerts as alerts " 
			+ " INNER JOIN processes p ON alerts.ProcessID = p.ID " 
			+ " INNER JOIN process_groups pg ON p.GroupID = pg.ID " 
			+ " WHERE " 
			+ "    AlertTimestamp >= ? ORDER BY alerts.AlertTimestamp ASC LIMIT "
			+ "    100";
	
	/**
	 * This is set when the class loads. If that fails, the error is only traced and the field stays
	 * null until a later query fetches it again.
	 */
	protected static DbConnection dbConn = null;
	
	static {
	    try {
			dbConn = Reporter.getDatabaseConnection();
		} catch (Exception e) {
			Trace.error(e);
		}
	}
	
	/**
	 * The private constructor lets the static methods create an enclosing instance, which the
	 * non-static inner runner classes need.
	 */
	private AlertServiceDAO() {}
	
	public static List<Map<String, Object>> getMessageAlerts(String messageId) {
		MessageAlertQueryRunner runner = (new AlertServiceDAO()).new MessageAlertQueryRunner();
		runner.setMessageId(messageId);
		return runner.getAlerts();
	}
	
	public static List<Map<String, Object>> getSystemAlerts(Date fromDate) {
		SystemAlertQueryRunner runner = (new AlertServiceDAO()).new SystemAlertQueryRunner();
		runner.setTimestamp(fromDate.getTime());
		return runner.getAlerts();
	}
	
	abstract class AlertQueryRunner {
		abstract String getSQL();
		abstract void setParams(PreparedStatement p) throws SQLException;

		/**
		 * Returns null when no connection can be had or the query throws SQLException, and an
		 * empty list when the query runs but matches nothing, so callers must check for null.
		 */
		public List<Map<String, Object>> getAlerts() {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// Retries the connection lookup that the static initializer may have failed, and
			// stores the result for later calls.
			if (dbConn == null) {
				try {
					dbConn = Reporter.getDatabaseConnection();
				} catch (Exception e) {
					Trace.error(e);
					return null;
				}
				if (dbConn == null) {
					Trace.error(new IllegalStateException("Database connection is not available"));
					return null;
				}
			}
			
			String sqlQuery = getSQL();
			
			if (Trace.isDebugEnabled()) {
				Trace.debug("Run query " + sqlQuery);
			}
			
			// Try-with-resources closes the statement and the connection taken from dbConn after
			// each call, even when reading fails.
			try (
				Connection conn = dbConn.getConnection();
				PreparedStatement st = conn.prepareStatement(sqlQuery);
			) {
				// The subclass binds its one parameter here, before the query runs.
				setParams(st);
				try (
					ResultSet rs = st.executeQuery();
				) {
					ResultSetMetaData rsmd = rs.getMetaData();
					int numColumns = rsmd.getColumnCount();
					
					while(rs.next()) {	
						Map<String, Object> map = new HashMap<>(); 
						for (int i=1; i < numColumns+1; i++) {
							String columnName = rsmd.getColumnLabel(i);
							Object columnValue = DbUtility.getTypedColumnValue(rs, (rsmd.getColumnType(i)), i);
							// Labels are upper-cased, so the column AlertTimestamp is stored under
							// ALERTTIMESTAMP and the alias HOST under HOST.
							map.put(columnName.toUpperCase(), columnValue);
						}
						rows.add(map);
					}
				}
			} catch (SQLException e) {
				Trace.error(e);
				return null;
			}
			
			return rows;
		}
	}
	
	class SystemAlertQueryRunner extends AlertQueryRunner {
		private long millis;

		SystemAlertQueryRunner() { 
			super(); 
		}
		
		@Override String getSQL() { return SYSTEM_ALERTS_SQL; }
		
		void setTimestamp(long millis) {
			this.millis = millis;
		}
		@Override void setParams(PreparedStatement st) throws SQLException {
			st.setTimestamp(1, new Timestamp(millis));
		}
	}
	
	class MessageAlertQueryRunner extends AlertQueryRunner {
		private String messageId;
		
		MessageAlertQueryRunner() { 
			super();  
		}
		
		@Override String getSQL() { return MESSAGE_ALERTS_SQL; }
		
		void setMessageId(String messageId) {
			this.messageId = messageId;
		}
		@Override void setParams(PreparedStatement st) throws SQLException {
			st.setString(1, messageId);
		}
	}
}

/*
 * Reads alert rows from the metrics_alerts table through a shared database connection and returns
 * each row as a map keyed by its upper-cased column label. The two static entry points each build
 * an inner runner subclass and give it its single query parameter. They then call the common
 * getAlerts template, which takes its SQL and parameter binding from the subclass hooks. The
 * connection holder is a static field filled at class load and fetched again on demand while it is
 * still null. Failures are traced and turned into a null result, so callers must tell null apart
 * from an empty list.
 */
package com.fenlefen.reporting.reporter.alerts;

import com.fenlefen.common.db.DbConnection;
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
	/**
	 * Column names of metrics_alerts; getAlerts upper-cases every key, so result maps hold these
	 * names in upper case.
	 */
	public static final String FLD_CREATOR_ID = "ProcessID";
	public static final String FLD_ID = "ID";
	public static final String FLD_CREATION_TIME = "AlertTimestamp";
	public static final String FLD_ALERT_LEVEL = "AlertLevel";
	public static final String FLD_ALERT_TYPE = "AlertType";
	public static final String FLD_MESSAGE = "Message";
	public static final String FLD_MESSAGE_ID = "MessageID";

	/**
	 * Alerts for one message, oldest first; its one placeholder is bound by
	 * MessageAlertQueryRunner.setParams.
	 */
	private static String MESSAGE_ALERTS_SQL = "SELECT ID, AlertTimestamp, AlertLevel, AlertType, Message  FROM metrics_alerts WHERE MessageID = ? ORDER BY AlertTimestamp ASC";
	/**
	 * Joins each alert to its process and process group to add gateway name, host and group name;
	 * keeps alerts at or after the bound timestamp, oldest first, and returns at most 100 rows.
	 */
	private static String SYSTEM_ALERTS_SQL = 
		  " SELECT      alerts.ID,     " 
		+ " p.Name AS GATEWAYNAME,     " 
		+ " p.Host AS HOST,     " 
		+ " pg.Name AS GATEWAYGROUPNAME,     " 
		+ " alerts.MessageID,     " 
		+ " alerts.AlertTimestamp,     " 
		+ " alerts.AlertLevel,     " 
		+ " alerts.AlertType,     " 
		+ " alerts.Message " 
		+ " FROM metrics_alerts as alerts " 
		+ " INNER JOIN processes p ON alerts.ProcessID = p.ID " 
		+ " INNER JOIN process_groups pg ON p.GroupID = pg.ID "
		+ " WHERE    "  
		+ " AlertTimestamp >= ?"
		+ " ORDER BY alerts.AlertTimestamp ASC"
		+ " LIMIT    100";

	/**
	 * Shared by every query; getAlerts reassigns it whenever it is still null.
	 */
	protected static DbConnection dbConn;
	static {
		// A failure is only traced, so the class still loads and dbConn stays null until a later
		// query fetches it again.
		try {
			dbConn = Reporter.getDatabaseConnection();
		} catch (Exception e) {
			Trace.error(e);
		}
	}

	private AlertServiceDAO() {
	}

	public static List<Map<String,Object>> getMessageAlerts(String messageId) {
		// The runner classes are inner, non-static classes, so an enclosing instance is created
		// through the private constructor.
		MessageAlertQueryRunner runner = new AlertServiceDAO().new MessageAlertQueryRunner();
		runner.setMessageId(messageId);
		return runner.getAlerts();
	}

	public static List<Map<String,Object>> getSystemAlerts(Date fromDate) {
		SystemAlertQueryRunner runner = new AlertServiceDAO().new SystemAlertQueryRunner();
		// fromDate must be non-null; its epoch milliseconds become the lower bound for
		// AlertTimestamp.
		runner.setTimestamp(fromDate.getTime());
		return runner.getAlerts();
	}

	abstract class AlertQueryRunner {
		abstract String getSQL();
		abstract void setParams(PreparedStatement statement) throws SQLException; 

		/**
		 * Connects, prepares getSQL(), lets the subclass bind parameters, then copies each row
		 * into a fresh HashMap; no rows gives an empty list, any connection or SQL failure gives
		 * null.
		 */
		public List<Map<String,Object>> getAlerts() {
			List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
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
			// Nested try-with-resources closes result set, statement and connection in that order,
			// even when an exception is thrown.
			try(Connection conn = dbConn.getConnection()) {
				
				try(PreparedStatement st = conn.prepareStatement(sqlQuery)) {
					setParams(st);
					try(ResultSet rs = st.executeQuery()) {
						ResultSetMetaData rsmd = rs.getMetaData();
						int numColumns = rsmd.getColumnCount();
						while (rs.next()) {
							Map<String,Object> map = new HashMap<String,Object>();
							// JDBC columns are 1-based, so the loop runs from 1 through
							// numColumns.
							for (int i = 1; i < numColumns+1; i++) {
								String columnName = rsmd.getColumnLabel(i);
								// The JDBC type code lets dbConn choose how to read the value.
								Object columnValue = dbConn.getTypedColumnValue(rs, rsmd.getColumnType(i), i);
								// Labels honour SQL aliases, so "p.Name AS GATEWAYNAME" yields the
								// key GATEWAYNAME and AlertLevel yields ALERTLEVEL.
								map.put(columnName.toUpperCase(), columnValue);
							}
							rows.add(map);
						}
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
		/**
		 * Epoch milliseconds; must be set before getAlerts, or the default 0 is bound.
		 */
		private long millis;
		
		String getSQL() {
			return SYSTEM_ALERTS_SQL;
		}
		
		void setTimestamp( long millis) {
			this.millis = millis;
		}
		
		void setParams(PreparedStatement statement) throws SQLException {
			statement.setTimestamp(1, new Timestamp(millis));
		}
	}

	class MessageAlertQueryRunner extends AlertQueryRunner {
		private String messageId;
		
		String getSQL() {
			return MESSAGE_ALERTS_SQL;
		}
		
		void setMessageId(String messageId) {
			this.messageId = messageId;
		}
		
		void setParams(PreparedStatement statement) throws SQLException {
			statement.setString(1, messageId);
		}
	}
}

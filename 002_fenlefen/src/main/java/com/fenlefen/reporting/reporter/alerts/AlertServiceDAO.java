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

/**
 * Helper class to obtain alerts from the database
 */
public class AlertServiceDAO{

	/**
	 * Column names of metrics_alerts. FLD_CREATOR_ID is the ProcessID column, which the system
	 * query joins to processes.ID.
	 */
	public static final String FLD_CREATOR_ID = "ProcessID";
	public static final String FLD_ID = "ID";
	public static final String FLD_CREATION_TIME = "AlertTimestamp";
	public static final String FLD_ALERT_LEVEL = "AlertLevel";
	public static final String FLD_ALERT_TYPE = "AlertType";
	public static final String FLD_MESSAGE = "Message";
	public static final String FLD_MESSAGE_ID = "MessageID";

	/**
	 * SQL used to select all alerts for the MessageId
	 */
	private static String MESSAGE_ALERTS_SQL
		= "SELECT"
		+ " ID, AlertTimestamp, AlertLevel, AlertType, Message "
		+ " FROM metrics_alerts WHERE MessageID = ? ORDER BY AlertTimestamp ASC";

	/**
	 * SQL used to select all system-level alerts
	 */
	private static String SYSTEM_ALERTS_SQL
		= " SELECT "
		+ "     alerts.ID, "
		+ "     p.Name AS GATEWAYNAME, "
		+ "     p.Host AS HOST, "
		+ "     pg.Name AS GATEWAYGROUPNAME, "
		+ "     alerts.MessageID, "
		+ "     alerts.AlertTimestamp, "
		+ "     alerts.AlertLevel, "
		+ "     alerts.AlertType, "
		+ "     alerts.Message "
		+ " FROM metrics_alerts as alerts "
		+ " INNER JOIN processes p ON alerts.ProcessID = p.ID "
		+ " INNER JOIN process_groups pg ON p.GroupID = pg.ID "
		+ " WHERE "
		+ "    AlertTimestamp >= ? ORDER BY alerts.AlertTimestamp ASC LIMIT    100";

	/**
	 * Connection used to connect to the database
	 */
	protected static DbConnection dbConn;
	static {
		// Looked up when the class loads and shared by every query runner. A failure here is only
		// traced, not rethrown, and a later query fetches it again.
		try {
			dbConn = Reporter.getDatabaseConnection();
		} catch (Exception e) {
			Trace.error(e);
		}
	}

	/**
	 * Private constructor to prevent instantiation
	 */
	private AlertServiceDAO() {}

	/**
	 * Obtain message-level alerts
	 *
	 * @param messageId is the transaction ID of the message
	 * @return a list of transaction-level alerts
	 */
	public static List<Map<String, Object>> getMessageAlerts(String messageId)  {
		// The runners are inner classes, so they need an enclosing instance. This is why the
		// private constructor is called here.
		AlertServiceDAO dao = new AlertServiceDAO();
		MessageAlertQueryRunner queryRunner = dao.new MessageAlertQueryRunner();
		queryRunner.setMessageId(messageId);
		return queryRunner.getAlerts();
	}
	
	/**
	 * Obtain system-level alerts
	 *
	 * @param fromDate is the earliest alert timestamp
	 * @return a list of system-level alerts
	 */
	public static List<Map<String, Object>> getSystemAlerts(Date fromDate)  {
		AlertServiceDAO dao = new AlertServiceDAO();
		SystemAlertQueryRunner queryRunner = dao.new SystemAlertQueryRunner();
		// Only the epoch milliseconds are kept. The runner binds them later as a JDBC Timestamp.
		queryRunner.setTimestamp(fromDate.getTime());
		return queryRunner.getAlerts();
	}

	/**
	 * Helper class to run queries using database connection
	 */
	abstract class AlertQueryRunner {

		/**
		 * Subclasses supply the SQL and bind its placeholders. getAlerts opens and closes the
		 * connection, statement and result set itself.
		 */
		abstract String getSQL();
		abstract void setParams(PreparedStatement st) throws SQLException ;

		/**
		 * @return a list of Java Maps (one Map per row), where key is the columnName and value is the columnValue
		 */
		public List<Map<String, Object>> getAlerts() {

			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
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

			if (Trace.isDebugEnabled()) Trace.debug("Run query " + sqlQuery);

			// try-with-resources closes the statement before the connection, even when binding or
			// execution throws.
			try (Connection conn = dbConn.getConnection(); PreparedStatement st = conn.prepareStatement(sqlQuery) ) {
				setParams(st);
				try (ResultSet rs = st.executeQuery();) {
					ResultSetMetaData rsmd = rs.getMetaData();
					int numColumns = rsmd.getColumnCount();
					while (rs.next()) {
						Map<String, Object> map = new HashMap<String, Object>();
						for (int i = 1; i < numColumns+1; i++) {
							// The label is used, not the column name, so aliases such as
							// GATEWAYNAME become the keys. Keys are upper-cased whatever case the
							// driver reports, so AlertTimestamp is read back as ALERTTIMESTAMP.
							String columnName = rsmd.getColumnLabel(i);
							Object columnValue = DbUtility.getTypedColumnValue(rs, rsmd.getColumnType(i), i);
							map.put(columnName.toUpperCase(), columnValue);
						}
						rows.add(map);
					}//next
				}//resultset
			} catch (SQLException e) {
				Trace.error(e);
				// Null means the query failed. An empty list means it ran and no alert matched.
				return null;
			}
			return rows;
		}
	}

	/**
	 * Inner class used to help pass 'from' parameter to the query
	 */
	class SystemAlertQueryRunner extends AlertQueryRunner {

		private long millis;

		SystemAlertQueryRunner() {}

		@Override
		String getSQL() {
			return SYSTEM_ALERTS_SQL;
		}

		void setTimestamp(long millis) {
			this.millis = millis;
		}

		@Override
		void setParams(PreparedStatement st) throws SQLException {
			// Fills the single AlertTimestamp >= ? placeholder.
			st.setTimestamp(1, new Timestamp(millis));
		}
	}

	/**
	 * Inner class used to help pass 'MessageId' parameter to the query
	 */
	class MessageAlertQueryRunner extends AlertQueryRunner {

		private String messageId;

		MessageAlertQueryRunner() {}

		@Override
		String getSQL() {
			return MESSAGE_ALERTS_SQL;
		}

		void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		@Override
		void setParams(PreparedStatement st) throws SQLException {
			// Fills the single MessageID = ? placeholder.
			st.setString(1, messageId);
		}
	}
}

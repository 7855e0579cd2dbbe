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

/**
 * Static access to the metrics_alerts table through one connection source obtained when the class
 * loads.
 */
public class AlertServiceDAO {

	/**
	 * Alerts table field declarations
	 */
	public static final String FLD_CREATOR_ID = "ProcessID", FLD_ID = "ID",
			FLD_CREATION_TIME = "AlertTimestamp", FLD_ALERT_LEVEL = "AlertLevel",
			FLD_ALERT_TYPE = "AlertType", FLD_MESSAGE = "Message", FLD_MESSAGE_ID = "MessageID";

	/**
	 * The SQL query for transaction alerts
	 */
	private static String MESSAGE_ALERTS_SQL = "SELECT " + FLD_ID + ", " + FLD_CREATION_TIME + ", "
			+ FLD_ALERT_LEVEL + ", " + FLD_ALERT_TYPE + ", " + FLD_MESSAGE + " " + " FROM metrics_alerts WHERE " + FLD_MESSAGE_ID
			+ " = ? ORDER BY " + FLD_CREATION_TIME + " ASC";

	/**
	 * The SQL query for system alerts
	 */
	private static String SYSTEM_ALERTS_SQL = " SELECT "
			+ "     alerts."+FLD_ID+", "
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
			+ "    AlertTimestamp >= ?" + " ORDER BY alerts.AlertTimestamp ASC" + " LIMIT"
			+ "    100";

	protected static DbConnection dbConn;
	static {
		// A failure here is only traced and leaves dbConn null until getAlerts fetches it again.
		try {
			dbConn = Reporter.getDatabaseConnection();
		} catch (Exception e) {
			Trace.error(e);
		}
	}

	private AlertServiceDAO() {

	}

	/**
	 * Query the alert rows associated with a message.
	 * 
	 * @see MessageAlertQueryRunner for more details
	 * @param messageId
	 * @return a List of alert rows or null if there is a database error.
	 */
	public static List<Map<String,Object>> getMessageAlerts(String messageId) {
		// The runners are inner classes, so they need an enclosing instance; the private
		// constructor exists only for that.
		MessageAlertQueryRunner runner = (new AlertServiceDAO()).new MessageAlertQueryRunner();
		runner.setMessageId(messageId);
		return runner.getAlerts();
	}

	/**
	 * Query the system alert rows raised at or after the given date.
	 * 
	 * @see SystemAlertQueryRunner for more details
	 * @param fromDate
	 * @return a List of alert rows or null if there is a database error.
	 */
	public static List<Map<String, Object>> getSystemAlerts(Date fromDate) {
		SystemAlertQueryRunner runner = (new AlertServiceDAO()).new SystemAlertQueryRunner();
		// A null fromDate throws here.
		runner.setTimestamp(fromDate.getTime());
		return runner.getAlerts();
	}

	/**
	 * Worker class for querying the database for alerts.
	 */
	abstract class AlertQueryRunner {
		abstract String getSQL();

		abstract void setParams(PreparedStatement st) throws SQLException;

		/**
		 * Runs the query and returns each row as a map keyed by the upper-case
		 * column label.
		 * 
		 * @return a populated List of alert rows, or null if there is a database error.
		 */
		public List<Map<String, Object>> getAlerts() {
			// No matching rows give an empty list; null means a SQLException occurred.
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

			Connection conn = null;
			PreparedStatement st = null;
			ResultSet rs = null;

			String sqlQuery = getSQL();

			if (Trace.isDebugEnabled())
				Trace.debug("Run query " + sqlQuery);

			try {
				conn = dbConn.getConnection();
				st = conn.prepareStatement(sqlQuery);
				setParams(st);

				rs = st.executeQuery();

				ResultSetMetaData rsmd = rs.getMetaData();
				
				int numColumns = rsmd.getColumnCount();
				
				while (rs.next()) {
					Map<String, Object> map = new HashMap<String, Object>();

					// JDBC columns are 1-based, so this runs from 1 to numColumns inclusive.
					for (int i = 1; i < numColumns + 1; i++) {
						String columnName = rsmd.getColumnLabel(i);
						Object columnValue = dbConn.getTypedColumnValue(rs, rsmd.getColumnType(i), i);
						// Keys are upper-cased labels, e.g. "AlertTimestamp" becomes
						// "ALERTTIMESTAMP". When two columns share a label, the later one
						// overwrites the earlier.
						map.put(columnName.toUpperCase(), columnValue);
					}

					rows.add(map);
				}
			} catch (SQLException e) {
				Trace.error(e);
				return null;
			}
			finally {
				try {
					if (st != null)
						st.close();

					if (rs != null)
						rs.close();

					if (conn != null)
						conn.close();
				}
				catch (SQLException e) {
					Trace.error(e);
				}
			}

			return rows;
		}
	}

	/**
	 * Query up to 100 entries from the alerts table with a timestamp at or
	 * after the given time, together with the gateway name, host and group
	 * name of the process that raised them.
	 */
	class SystemAlertQueryRunner extends AlertQueryRunner {

		private long millis;

		@Override
		String getSQL() {
			return SYSTEM_ALERTS_SQL;
		}

		void setTimestamp(long millis) {
			this.millis = millis;
		}

		@Override
		void setParams(PreparedStatement st) throws SQLException {
			// Milliseconds since the epoch; the query compares with >=, so alerts at exactly this
			// instant are included.
			Timestamp ts = new Timestamp(millis);
			st.setTimestamp(1, ts);
		}

	}

	/**
	 * For a given message identity, query entries from the alerts table where
	 * the MessageID column contains that element.
	 */
	class MessageAlertQueryRunner extends AlertQueryRunner {

		private String messageId;

		@Override
		String getSQL() {
			return MESSAGE_ALERTS_SQL;
		}

		void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		@Override
		void setParams(PreparedStatement st) throws SQLException {
			st.setString(1, messageId);
		}
	};
}

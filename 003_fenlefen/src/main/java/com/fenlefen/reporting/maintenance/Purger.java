/*
 * Deletes rows older than a retention cutoff from a fixed list of reporting tables, and dumps
 * every table in that list to one XML file per table. Each Table pairs a full-table SELECT with an
 * optional DELETE whose single parameter is the cutoff timestamp. purge walks the list in order
 * and runs the deletes, while archive starts one thread per table that runs the select and streams
 * it through SQL2XML. A Table keeps its open statement and result set between calls, so each
 * select must be followed by close, which the archive threads do in their finally block.
 */
package com.fenlefen.reporting.maintenance;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.SQL2XML;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Purger {

	/**
	 * Holds one table's archive query and, when given, its delete statement; the statement and
	 * result set fields belong to the last select or purge call until close releases them.
	 */
	abstract static class Table {
		final String name;
		final String sqlSelect;
		/**
		 * Left empty for tables that are only archived, and isPurgeable tests exactly this
		 * emptiness.
		 */
		String sqlDelete = "";
		PreparedStatement statement = null;
		ResultSet rs = null;

		public Table(String name) {
			this.name = name;
			this.sqlSelect = "SELECT * FROM " + name;
		}

		public Table(String name, String sqlDelete) {
			this(name);
			this.sqlDelete = sqlDelete;
		}

		public String getName() {
			return this.name;
		}

		public boolean isPurgeable() {
			return this.sqlDelete.length() > 0;
		}

		/**
		 * Closes any earlier statement first; the returned result set stays open and the caller
		 * must call close after reading it.
		 */
		public ResultSet select(Connection connection) throws SQLException {
			if (statement != null || rs != null) {
				close();
			}
			statement = connection.prepareStatement(this.sqlSelect);
			rs = statement.executeQuery();

			return rs;
		}

		public int purge(Connection connection, Date date) throws SQLException {
			if (statement != null || rs != null) {
				close();
			}

			int count = 0;
			try {
				statement = connection.prepareStatement(this.sqlDelete);
				// Each delete string has exactly one placeholder, the cutoff, bound here as a JDBC
				// timestamp.
				statement.setTimestamp(1, new Timestamp(date.getTime()));
				count = statement.executeUpdate();
			} finally {
				if (statement != null)
					statement.close();
			}

			return count;
		}

		/**
		 * Errors while closing are printed rather than thrown, so callers never see them.
		 */
		private void close() {
			try {
				if (rs != null)
					rs.close();
				if (statement != null)
					statement.close();
				rs = null;
				statement = null;
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	private static class AuditLogSign extends Table {
		private AuditLogSign() {
			// Finds its rows by MessageID through audit_log_points, so it must run while those
			// audit_log_points rows still exist.
			super("audit_log_sign", "DELETE FROM audit_log_sign\n\t\tWHERE MessageID IN (SELECT MessageID FROM audit_log_points WHERE LogTimestamp < ?)");
		}
	}

	private static class TransactionData extends Table {
		private TransactionData() {
			super("transaction_data", "DELETE FROM transaction_data\n\t\tWHERE MessageID IN (SELECT MessageID FROM audit_log_points WHERE LogTimestamp < ?)");
		}
	}
	
	private static class AuditMessagePayload extends Table {
		private AuditMessagePayload() {
			super("audit_message_payload", "DELETE FROM audit_message_payload\n\t\tWHERE AuditLogPointsID IN (SELECT ID FROM audit_log_points WHERE LogTimestamp < ?)");
		}		
	}

	private static class AuditLogPoints extends Table {
		private AuditLogPoints() {
			super("audit_log_points", "DELETE FROM audit_log_points WHERE LogTimestamp < ?");
		}		
	}
	
	private static class MetricsAlerts extends Table {
		private MetricsAlerts() {
			super("metrics_alerts", "DELETE FROM metrics_alerts WHERE AlertTimestamp < ?");
		}		
	}
	
	private static class MetricsData extends Table{
		private MetricsData() {
			super("metrics_data", "DELETE FROM metrics_data WHERE MetricTimestamp < ?");
		}
	}
	
	/**
	 * Built with the name alone, so archive includes it but purge skips it.
	 */
	private static class MetricGroupTypes extends Table {
		private MetricGroupTypes() {
			super("metric_group_types");
		}
	}
	
	private static class MetricGroups extends Table {
		private MetricGroups() {
			super("metric_groups");
		}
	}
	
	private static class MetricTypes extends Table {
		private MetricTypes() {
			super("metric_types");
		}
	}
	
	private static class ProcessGroups extends Table {
		private ProcessGroups() {
			super("process_groups");
		}
	}

	private static class Processes extends Table {
		private Processes() {
			super("processes");
		}
	}
	
	private static class TimeWindowTypes extends Table {
		private TimeWindowTypes() {
			super("time_window_types");
		}
	}
	
	/**
	 * Order matters to purge: the three tables that find their rows through audit_log_points come
	 * before audit_log_points itself, whose delete would otherwise remove the rows they look up.
	 */
	private final static Table[] tables = {
		new AuditLogSign(),
		new TransactionData(),
		new AuditMessagePayload(),
		new AuditLogPoints(),
		new MetricsAlerts(),
		new MetricsData(),
		new MetricGroupTypes(),
		new MetricGroups(),
		new MetricTypes(),
		new ProcessGroups(),
		new Processes(),
		new TimeWindowTypes()
	};

	public static Connection connect(String dburl, String dbuser, String dbpass) throws SQLException {
		return DbConnection.getConnection(dburl, dbuser, dbpass);
	}

	/**
	 * Computes the cutoff in UTC, deletes from each purgeable table, and closes the given
	 * connection on return or on error.
	 */
	public static void purge(Connection connection, int retainValue, String retainRange) throws SQLException {
		try {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Any retainRange other than the seven listed names leaves the unit at minutes.
			int field = Calendar.MINUTE;
			if (retainRange.equals("second")) field = Calendar.SECOND;
			else if (retainRange.equals("minute")) field = Calendar.MINUTE;
			else if (retainRange.equals("hour")) field = Calendar.HOUR_OF_DAY;
			else if (retainRange.equals("day")) field = Calendar.DATE;
			else if (retainRange.equals("week")) field = Calendar.WEEK_OF_YEAR;
			else if (retainRange.equals("month")) field = Calendar.MONTH;
			else if (retainRange.equals("year")) field = Calendar.YEAR;

			// Subtracts retainValue units from now; with 0 the cutoff is the current time,
			// truncated below.
			calendar.add(field, -1 * retainValue);
			calendar.set(Calendar.MILLISECOND, 0);
			// Cases fall through on purpose to truncate below the unit. Seconds drop only
			// milliseconds, hours zero minutes and seconds, minutes zero seconds, and every other
			// unit also resets the hour to midnight. For example, 2 "hour" at 14:37:12.500 gives
			// 12:00:00.000, and 3 "day" at the same time gives midnight three days earlier.
			switch (field) {
				case Calendar.SECOND: break;
				default: calendar.set(Calendar.HOUR_OF_DAY, 0);
				case Calendar.HOUR_OF_DAY: calendar.set(Calendar.MINUTE, 0);
				case Calendar.MINUTE: calendar.set(Calendar.SECOND, 0);
			}

			System.out.println("Purging data older than: " + calendar.getTime().toString());
			for (Table table : tables) {
				if (table.isPurgeable()) {
					System.out.print("Purging table: " + table.getName() + "...");
					System.out.println(" deleted " + table.purge(connection, calendar.getTime()) + " rows");
					table.close();
				}
			}
		} finally {
			// Runs even when a delete throws, so callers cannot reuse the connection afterwards.
			connection.close();
		}
	}

	/**
	 * Creates the output directory one level deep if missing and fails if the path is then not a
	 * directory; unlike purge, it leaves the connection open.
	 */
	public static void archive(final Connection connection, String path) throws IOException, InterruptedException {
		final File outDir = new File(path);
		if (!outDir.exists()) {
			outDir.mkdir();
		}
		if (!outDir.isDirectory()) {
			throw new IOException("Directory does not exist or is not writeable: " + path);
		}

		// All threads share the one connection and run concurrently.
		Thread[] threads = new Thread[tables.length];
		int i = 0;
		for (final Table table : tables) {
			// Each thread is named after its table and writes <table>.xml. An exception is printed
			// and ends only that thread, and close runs either way.
			Thread thread = new Thread(table.getName()) {
				@Override
				public void run() {
					try {
						ResultSet rs = table.select(connection);
						File out = new File(outDir, table.getName() + ".xml");
						SQL2XML.write(rs, new FileOutputStream(out), table.getName());
						System.out.println("Wrote archive: " + out.getPath());
					} catch (SQLException e) {
						e.printStackTrace();
						return;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} finally {
						table.close();
					}
				}
			};
			thread.start();
			threads[i++] = thread;
		}

		// wait for all threads to finish
		for (i = 0; i < threads.length; ++i) {
			threads[i].join();
		}
	}
}

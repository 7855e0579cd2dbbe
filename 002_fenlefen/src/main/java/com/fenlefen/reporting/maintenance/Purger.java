package com.fenlefen.reporting.maintenance;

import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.SQL2XML;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Reporting Metadata Purger
 * This class is responsible for deleting data older than an
 * arbitrary time period from an analytics database.
 * All times are based off of "now" according to the system
 * executing the purge
 */
public class Purger {
	
	/**
	 * Map table names to SQL SELECT statements used for "select-all" queries to support archiving
	 */
	private static final Map<String,String> selectStatements = new HashMap<String,String>();
	
	/**
	 * Map table names to SQL DELETE statements used for purging (based on time)
	 */
	private static final Map<String,String> deleteStatements = new HashMap<String,String>();

	/**
	 * Table representation for we can buffer state
	 */
	private static final Table[] tables;
	
	/* Initialize the SQL select and delete statements for every table */
	static {
		selectStatements.put("audit_log_sign","SELECT * FROM audit_log_sign");
		selectStatements.put("transaction_data","SELECT * FROM transaction_data");
		selectStatements.put("audit_message_payload","SELECT * FROM audit_message_payload");
		selectStatements.put("audit_log_points","SELECT * FROM audit_log_points");
		selectStatements.put("metrics_alerts","SELECT * FROM metrics_alerts");
		selectStatements.put("metrics_data","SELECT * FROM metrics_data");
		selectStatements.put("metric_group_types","SELECT * FROM metric_group_types");
		selectStatements.put("metric_groups","SELECT * FROM metric_groups");
		selectStatements.put("metric_types","SELECT * FROM metric_types");
		selectStatements.put("process_groups","SELECT * FROM process_groups");
		selectStatements.put("processes","SELECT * FROM processes");
		selectStatements.put("time_window_types","SELECT * FROM time_window_types");
		
		// audit_log_sign and audit_message_payload find their rows through audit_log_points, so
		// they must be purged before audit_log_points. The tables array keeps that order; once
		// audit_log_points rows are gone, their dependants can no longer be matched by timestamp.
		deleteStatements.put("audit_log_sign","DELETE FROM audit_log_sign WHERE MessageID IN (SELECT MessageID FROM audit_log_points WHERE LogTimestamp < ?)");
		deleteStatements.put("transaction_data","DELETE FROM transaction_data WHERE TransactionTimestamp < ?");
		deleteStatements.put("audit_message_payload","DELETE FROM audit_message_payload WHERE AuditLogPointsID IN (SELECT ID FROM audit_log_points WHERE LogTimestamp < ?)");
		deleteStatements.put("audit_log_points","DELETE FROM audit_log_points WHERE LogTimestamp < ?");
		deleteStatements.put("metrics_alerts","DELETE FROM metrics_alerts WHERE AlertTimestamp < ?");
		deleteStatements.put("metrics_data","DELETE FROM metrics_data WHERE MetricTimestamp < ?");
		
		/*
		 * Dimension tables have no delete statement and are therefore not purgeable.
		 */
		
		/* Instantiate all table wrappers */
		tables = new Table[] {
			new Table("audit_log_sign"),	
			new Table("transaction_data"),
			new Table("audit_message_payload"),	
			new Table("audit_log_points"),
			new Table("metrics_alerts"),
			new Table("metrics_data"),	
			new Table("metric_group_types"),
			new Table("metric_groups"),
			new Table("metric_types"),
			new Table("process_groups"),
			new Table("processes"),
			new Table("time_window_types")
		};	
	}
	
	/**
	 * Represents a table and it's buffered resultset and purgeability
	 */
	private static final class Table {
		
		/**
		 * Table Name
		 */
		private final String name;

		/**
		 * SQL statement used for select-all (for archival)
		 */
		private final String sqlSelect;
		
		/**
		 * SQL statement used for purging
		 */
		private final String sqlDelete;
		
		/**
		 * The statement used for select-all
		 */
		PreparedStatement statement = null;
		
		/**
		 * The RsultSet buffer for select-all
		 */
		ResultSet rs = null;
		
		/**
		 * Constructor to pre-load SQL statements
		 * @param name
		 */
		public Table(String name) {
			this.name  = name;
			this.sqlSelect = selectStatements.get(name);
			// Tables with no delete statement get "", and isPurgeable reports them as not
			// purgeable.
			this.sqlDelete = deleteStatements.getOrDefault(name,"");
		}
		
		/**
		 * The table name
		 * @return
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * Returns if this table is purgeable or not
		 * @return
		 */
		public boolean isPurgeable() {
			return sqlDelete.length() > 0;
		}
		
		/**
		 * Selects all the data from the table and returns the results to be written to an archive
		 * @param connection
		 * @return
		 * @throws SQLException
		 */
		public ResultSet select(Connection connection) throws SQLException {
			
			// A wrapper can be reused, so any statement or result set still held from an earlier
			// call is released first.
			if (this.statement != null || this.rs != null) {
				// statement must have been left open
				this.close();
			}
			
			this.statement = connection.prepareStatement(sqlSelect);	
			this.rs = statement.executeQuery();
							
			return rs;
			
		}
		
		/**
		 * Purges the table by deleting all dates older than the fromDate given
		 * @param connection
		 * @param fromDate
		 * @return
		 * @throws SQLException
		 */
		public int purge(Connection connection, Date fromDate) throws SQLException {
			if (this.statement != null || this.rs != null) {
				// statement must have been left open
				this.close();
			}
			int count = 0;
			try {
			this.statement = connection.prepareStatement(sqlDelete);
			// Only rows strictly older than the cutoff are deleted. A row stamped exactly at the
			// cutoff is kept.
			this.statement.setTimestamp(1,new Timestamp(fromDate.getTime())); 
			count = this.statement.executeUpdate();
			} finally {
				if (this.statement != null) {
					this.statement.close();
				}
			}
			
			return count;
		}
		
		/**
		 * Quietly closes the buffered resultset
		 */
		private void close() {
			try {
				if (this.rs != null) {				
					rs.close();
				}
				if (this.statement != null) {
					statement.close();
				}
				// The fields are cleared only if both closes succeed. If a close throws, the old
				// references stay in place.
				rs = null;
				statement = null;
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static Connection connect(String dburl, String dbuser, String dbpass) throws SQLException {
		return DbUtility.getConnection(dburl, dbuser, dbpass);		
	}
	
	public static void purge(Connection connection, int retainValue, String retainRange) throws SQLException {
		
		// The connection is closed in the finally block whether the purge succeeds or not, so
		// callers cannot reuse it afterwards.
		try {
						
			// requesting the current time:
			// UTC timezone
			Calendar dtf = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			
			// An unrecognised range falls back to minutes.
			int unit = Calendar.MINUTE; 
			if (retainRange.equals("second") || retainRange.equals("s")) {
				unit = Calendar.SECOND;			
			} else if (retainRange.equals("minute") || retainRange.equals("mi")) {
				unit = Calendar.MINUTE;
			} else if (retainRange.equals("hour") || retainRange.equals("h")) {
				unit = Calendar.HOUR_OF_DAY;
			} else if (retainRange.equals("day") || retainRange.equals("d")) {
				unit = Calendar.DATE;
			} else if (retainRange.equals("week") || retainRange.equals("w")) {
				unit = Calendar.WEEK_OF_YEAR;
			} else if (retainRange.equals("month") || retainRange.equals("m")) {
				unit = Calendar.MONTH;
			} else if (retainRange.equals("year") || retainRange.equals("y")) {
				unit = Calendar.YEAR;
			}
			
			// subtract the period of time that we wish to retain
			dtf.add(unit,(-1)*retainValue);
			
			// baseline # milliseconds to zero
			dtf.set(Calendar.MILLISECOND, 0);
			
			// The cases fall through on purpose. Every unit other than second, hour and minute takes
			// the default branch and is cut back to midnight. Hour zeroes the minutes and seconds,
			// minute the seconds, and second keeps them. For example, at 14:37:52 UTC, "2h" gives
			// 12:37:52, which becomes a cutoff of 12:00:00.
			switch (unit) {
				case Calendar.SECOND:
					break;
				default: // set the hour to zero
					dtf.set(Calendar.HOUR_OF_DAY,0);
				case Calendar.HOUR_OF_DAY:
					dtf.set(Calendar.MINUTE,0);
				case Calendar.MINUTE:
					dtf.set(Calendar.SECOND,0);
			}
			
			// at this point, all calendar components should have been set to zero
			// (up to the unit that we wanting purging by)
			System.out.println("Purging data older than: " + dtf.getTime().toString());
			
			// loop through tables and purgge all data that is older than...
			for (Table table : tables) {
				
				// if the table can be purged, do as...
				if (table.isPurgeable()) {

					System.out.print("Purging table: " + table.getName() + "...");

					// Every purgeable table uses the same cutoff instant.
					int count = table.purge(connection, dtf.getTime());				
					System.out.println(" deleted " + count + " rows");

					// Clears the wrapper's statement reference so a later select or purge starts
					// fresh.
					table.close();
					
				}
			}
			
		} finally {
			// close the connection
			connection.close();
		}
	}
	
	/**
	 * Selects all data from every table and writes it out to individual table XML archives
	 * into the specified directory
	 * @param connection
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public static void archive(Connection connection, String path) throws IOException, InterruptedException {
		
		// mkdir creates only the last path element. If it fails, the isDirectory check below
		// reports the error.
		final File outDir = new File(path);
		// if the directory exists, check if it is a directory
		if (!outDir.exists()) {			
			// otherwise create the dir
			outDir.mkdir();
		}
		
		if (!outDir.isDirectory()) {
			throw new IOException("Directory does not exist or is not writeable: " + path);
		}
		
		// There is one thread per table, and all of them issue their select on the same shared
		// connection at the same time.
		final Thread[] threads = new Thread[tables.length];
		
		// - iterate over all tables... 
		int i = 0;
		for (final Table table : tables) {
			
			Thread t = new Thread(table.getName()) {
				
				@SuppressWarnings("resource")
				@Override
				public void run() {
					
					// select all data from the table and write it out to an XML file
					try {
						ResultSet rs = table.select(connection);
						File out = new File(outDir, table.getName() + ".xml");
						try (FileOutputStream fos = new FileOutputStream(out);) {
			
							SQL2XML xmlWriter = new SQL2XML();
						    xmlWriter.write(rs, fos, table.getName());
						}
							
						System.out.println("Wrote archive: " + out.getPath());
					} catch (SQLException e) {
						// Failures are only printed. The other tables still get archived, and
						// archive returns normally.
						e.printStackTrace();					
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Releases this table's statement and result set even when writing fails.
						table.close();
					}
				}
			};
			
			t.start();
			threads[i++] = t;
			
		}
		
		// Waits for every table thread before returning, so archive finishes only when all files
		// are done.
		for (i = 0; i < threads.length; i++) {
			threads[i].join();
		}
		
	}
	
	public static void main(String args[]) {
				
		Options options = new Options();
		
		try {
			// Loads the MySQL JDBC driver. If it is missing, the stack trace and usage text are
			// printed.
			Class.forName("com.mysql.jdbc.Driver");
			
			OptionBuilder.withLongOpt("dburl");
			OptionBuilder.withDescription("Connection URL");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("url");
			OptionBuilder.isRequired(true);
			options.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("dbuser");
			OptionBuilder.withDescription("Database user");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("user");
			OptionBuilder.isRequired(true);			
			options.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("dbpass");
			OptionBuilder.withDescription("Database user");
			OptionBuilder.hasArg();
			OptionBuilder.withArgName("password");
			OptionBuilder.isRequired(true);			
			options.addOption(OptionBuilder.create());
			
			OptionBuilder.withLongOpt("retain");
			OptionBuilder.withDescription("Amount of data to retain (e.g. \"30days\", \"1month\", \"1year\")");
			OptionBuilder.hasArg();			
			OptionBuilder.withArgName("retain");
			OptionBuilder.isRequired(true);			
			options.addOption(OptionBuilder.create());
			
			CommandLineParser parser = new BasicParser();
			CommandLine cmd = parser.parse(options, args); 			
			
			Connection connection = DriverManager.getConnection(
				cmd.getOptionValue("dburl"), 
				cmd.getOptionValue("dbuser"), 
				cmd.getOptionValue("dbpass")
			);
			
			String retain = cmd.getOptionValue("retain");
			
			// Matches a count followed by a unit, with an optional plural "s" outside group 2. For
			// example, "30days" gives 30 and "day". The pattern is not anchored because find() is
			// used, so text around it is ignored.
			String regex = "([0-9]+)(s(?:econd)?|mi(?:nute)?|h(?:our)?|d(?:ay)?|w(eek)?|m(?:onth)?|y(?:ear)?)s?";
			Pattern pat = Pattern.compile(regex);
			Matcher match = pat.matcher(retain);
			
			// When nothing matches, no purge runs and no message is printed.
			if (match.find()) {

				// A count too large for an int makes parseInt throw NumberFormatException, which
				// is not among the caught exceptions.
				int amount = Integer.parseInt(match.group(1));
				String range = match.group(2);				
				Purger.purge(connection,amount,range);
				
			}
			
			
		}  catch (SQLException | ParseException | ClassNotFoundException ex) {
			ex.printStackTrace();
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("purger", options);
		}
		
	}
	
	
}

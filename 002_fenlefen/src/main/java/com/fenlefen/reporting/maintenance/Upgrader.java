package com.fenlefen.reporting.maintenance;

import com.fenlefen.common.Config;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.SqlScript;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Upgrades an existing analytics database to the latest schema version
 * by comparing the version in the database with the schema directory
 * 
 *  If anything fails, the upgrade is not committed. For a successful
 *  upgrade, the schema version will be updated.
 * 
 */
public class Upgrader {
	
	/**
	 * Returns a sorted set of available upgrade names
	 * @return
	 * @throws IOException 
	 */
	public static List<String> getUpgradeNames() throws IOException {
		
		String path = getUpgradePath();
		File upgradeDirectory = new File(path);		
		List<String> upgradeNames = new ArrayList<String>();
		
		String[] names = upgradeDirectory.list();
		if (names == null) {
			throw new IOException("Cannot read upgrade directory: " + path);
		}
		for (String name : names) {
			File upgradeFile = new File(upgradeDirectory, name);
			if (upgradeFile.isDirectory()) {
				upgradeNames.add(name);
			}
		}
		
		// Upgrades are ordered by plain string sort, so directory names must sort in application
		// order, for example with zero-padded prefixes.
		Collections.sort(upgradeNames);
		
		return upgradeNames;
	}
	
	/**
	 * Returns a handle to the specified database for upgrading
	 * @param dburl
	 * @param dbuser
	 * @param dbpass
	 * @return
	 * @throws SQLException
	 */
	public static Connection connect(String dburl, String dbuser, String dbpass) throws SQLException {
		return DbUtility.getConnection(dburl, dbuser, dbpass);		
	}
	
	/**
	 * Performs an upgrade on the database using the handle provided. If the reinstall
	 * flag is true, all tables are re-created.
	 * 
	 * Depending on the result, the transaction is either commit and the version is updated
	 * or rejected and it is rolled back and the version is left unchanged.
	 * 
	 * @param connection
	 * @param reinstall
	 * @throws Exception
	 * @returns the most recent installed version
	 */
	public static String upgrade(Connection connection, boolean reinstall, String stop) throws Exception {
		
		// With auto-commit off, all scripts of one upgrade commit together at the commit call
		// below.
		connection.setAutoCommit(false);

		String currentVersion = getCurrentVersion(connection);
		String latestVersion = getLatestVersion(connection);
		
		// If there is no version and persistent_stat_targets is readable, the schema is treated as
		// pre-6.3 and rejected.
		if (currentVersion.length() == 0 && isPre63(connection)) {
			throw new Exception("The database schema is pre-6.3 and is not supported");
		}
				
		List<String> upgradeNames = getUpgradeNames();
		
		// stop must exactly match an upgrade directory name, and the check runs before anything is
		// changed.
		if (stop != null) {
			// search for the stop upgrade in the upgrades
			boolean found = false;
			for (String up : upgradeNames) {
				if (up.equals(stop)) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new FenlefenException("Upgrade not found: " + stop);
			}
		}
		
		if (reinstall) {
			// if the schema is being re-installed then the current version just needs to
			// be set to nothing...
			Trace.debug("Re-installing");
			// Every name compares greater than "", so after this line every upgrade is reapplied.
			currentVersion = "";
		} 
		
		if (!currentVersion.equals(latestVersion) || reinstall) {
			
			// updates exist - apply in sorted order
			String databaseType = getDatabaseType(connection);
						
			if (reinstall) {
				Trace.debug("Dropping all tables...");
				// Runs each upgrade's init script newest-first with failures allowed. The list is
				// reversed back afterwards so that applying runs in ascending order.
				Collections.reverse(upgradeNames);
				for (String upgradeName : upgradeNames) {					
					String upgrade = getUpgradePath() + File.separator + upgradeName;							
					File initFile  = new File(upgrade + File.separator + databaseType + "-init.sql");
					if (initFile.isFile()) {						
						execute(connection, initFile, true);							
					}					
				}
				Collections.reverse(upgradeNames);
				Trace.debug("Done dropping all tables");
			}
			
			String lastUpgrade = "";
					
			for (String upgradeName : upgradeNames) {					
			
				// String comparison. Only upgrades sorting after the recorded version are applied.
				if (upgradeName.compareTo(currentVersion) > 0 ) {
					
					String upgrade = getUpgradePath() + File.separator + upgradeName;
										
					List<File> scripts = new ArrayList<File>(3);
					
					File initFile   = new File(upgrade + File.separator + databaseType + "-init.sql");
					File updateFile = new File(upgrade + File.separator + databaseType + "-update.sql");
					File finalFile  = new File(upgrade + File.separator + databaseType + "-final.sql");
					
					if (initFile.isFile()) {
						scripts.add(initFile);
					} 
					
					if (updateFile.isFile()) {
						scripts.add(updateFile);
					} 
					
					if (finalFile.isFile()) {
						scripts.add(finalFile);
					}
					
					if (scripts.size() == 0) {
						Trace.debug("No upgrade scripts for: " + databaseType + " could be found in: " + upgrade);
					} else {
						for (File file : scripts) {
							
							Trace.debug("Applying upgrade script " + file.getName() + " (" + upgradeName + ")");											
							// Errors in init and final scripts are ignored. An error in an update
							// script rolls back and aborts.
							boolean allowFail = (file.equals(initFile) || file.equals(finalFile));					
							
							execute(connection,file,allowFail);
												
						}
											
						// Names sorting before "000-topology", such as "000-initial", never write a
						// version.
						if (upgradeName.compareTo("000-topology") >= 0) { // only updated the version number if the upgrade version is beyond 6.3+
							// update the database version if possible
							updateCurrentVersion(connection,upgradeName);
						}
						// always commit the transaction...
						connection.commit();
						lastUpgrade = upgradeName;
					}
					
				} else {
					Trace.debug(upgradeName + ": already applied");
				}
				if (stop != null && stop.equals(upgradeName)) {
					break;
				}
				
			}
			// Returns "" when every upgrade was already applied or had no scripts for this
			// database type.
			return lastUpgrade;
		} else {
			Trace.debug("No upgrade required");
			return "";
		}
				
	}
	
	/**
	 * Executes the statements of an SQL script file
	 * @param connection
	 * @param file
	 * @param allowFail
	 * @throws Exception
	 */
	private static void execute(Connection connection, File file, boolean allowFail) throws Exception {
		// execute an actual file		
		try (Reader reader = new BufferedReader(new FileReader(file))) {
				
			SqlScript script = new SqlScript();					
			List<SqlScript.SqlCommand> commands = script.parse(reader);
				
			for (SqlScript.SqlCommand command : commands) {
				try {
					execute(connection,command.getSQL());									
				} catch (Exception ex) {
					
					// The failed command is skipped and the remaining commands in the file still
					// run.
					if (allowFail) {
						// ignore exception
					} else {
						
						try {
							// Rollback discards only the uncommitted work of the current upgrade.
							connection.rollback();
						} catch (SQLException e) {						
							// ignore
						}
						
						String message = "SQL Errror in \"" + file.getCanonicalFile() + "\" on line " + 
							command.getLineNumber() + ": " + ex.getMessage() + " Command: " + command.getSQL();
						Trace.debug(message);
						throw new Exception(message);
					}
				}
			}				 
		}		
	}
	
	/**
	 * Gets the current schema version
	 * @param connection
	 * @return
	 */
	public static String getCurrentVersion(Connection connection) {
		
		String currentVersion = "";
		
		Trace.debug("Querying current version...");
		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT Value FROM versions WHERE Name='schema'")) {
			if (resultSet.next()) {
				currentVersion = resultSet.getString(1);
				// A versions row with an empty value is taken as "000-initial".
				if (currentVersion != null && currentVersion.length() == 0) {
					Trace.debug("Version table exists but value is empty, using 000-initial");
					currentVersion = "000-initial";
				}
			} else {
				// no version information in the database				
			}
		} catch (SQLException ex) {
			Trace.debug("Exception getting current version (may be expected)",ex);			
			// If the versions table is unreadable but metric_groups can be queried, the schema is
			// treated as 6.3.
			if (is63(connection)) {
				Trace.debug("The current version is 6.3");
				currentVersion = "000-initial";	
			}			
		}
		
		return currentVersion;
	}
	
	public static String getLatestVersion(Connection connection) {
		try {
			List<String> names = getUpgradeNames();
			if (names.size() > 0) {
				return names.get(names.size()-1);
			} else {
				return "";
			}
		} catch (IOException ex) {
			Trace.debug("Exception getting latest version (may be expected)",ex);
			return "";
		}
	}
	
	/**
	 * Returns the base directory of the upgrades directory
	 * @return
	 * @throws IOException
	 */
	private static String getUpgradePath() throws IOException {
		File systemConf = Config.getSystemConf();		
		return systemConf.getCanonicalPath() + File.separator + "sql"
			+ File.separator + "upgrades" + File.separator + "analytics" + File.separator;						
	}
	
	/**
	 * Determines if the given query can be executed without error on the
	 * specified connection
	 * @param connection
	 * @param sql
	 * @return true if it can be executed successfully, otherwise false
	 */
	private static boolean checkQuerySucceeds(Connection connection, String sql) {		
		boolean exists = false;
		try (Statement statement = connection.createStatement()) {
			// execute returns true only when the statement yields a result set, which a SELECT
			// COUNT(*) does.
			return statement.execute(sql);			
		} catch (SQLException ex) {
			Trace.debug("Exception running query (may be expected):\n" + sql, ex);
		}
		return exists;
	}
	
	/**
	 * Returns true if the database is pre-6.3 (does contain sta schema)
	 * @return
	 */
	private static boolean isPre63(Connection connection) {
		return checkQuerySucceeds(connection, "SELECT COUNT(*) FROM persistent_stat_targets");
	}
	
	/**
	 * Returns true if the database is 6.3 (does not contain sta schema)
	 * @return
	 */
	private static boolean is63(Connection connection) {
		return checkQuerySucceeds(connection, "SELECT COUNT(*) FROM metric_groups");
	}
	
	/**
	 * Updates the current version
	 * @param connection
	 * @param version
	 */
	private static void updateCurrentVersion(Connection connection, String version) {
		String sql = "UPDATE versions SET Value = ? WHERE Name = 'schema'";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, version);
			statement.execute();
		} catch (SQLException ex) {
			// A failed version update is only logged, and the caller still commits.
			Trace.debug("Exception running query (may be expected):\n" + sql, ex);
		}
	}
	
	/**
	 * Determines the correct string to use for the upgrade directory for the database type
	 * @param connection
	 * @return
	 * @throws Exception
	 */
	private static String getDatabaseType(Connection connection) throws Exception {
		// Oracle, SQL Server and MySQL must match the product name exactly. DB2 and MariaDB are
		// matched by prefix.
		String type = connection.getMetaData().getDatabaseProductName();
		if (type.equals("Oracle")) {
			return "oracle";
		} else if (type.equals("Microsoft SQL Server")) {
			return "mssql";
		} else if (type.equals("MySQL")) {
			return "mysql";		
		} else if (type.startsWith("DB2")) {
			return "db2";
		} else if (type.startsWith("MariaDB")) {
			return "mariadb";
		} else {
			throw new Exception("Unknown database type: " + type);
		}
	}
	
	/**
	 * Executes the query on the connection
	 * @param connection
	 * @param sql
	 * @throws SQLException
	 */
	private static void execute(Connection connection, String sql) throws SQLException {
		Trace.debug("Executing: " + sql);
		Statement statement = null;
		try {			
			statement = connection.createStatement();
			statement.execute(sql);
		} catch (SQLException ex) {
			throw ex;
		} finally {		
			if (statement != null) {
				statement.close();
			}
		}
	}
	
}

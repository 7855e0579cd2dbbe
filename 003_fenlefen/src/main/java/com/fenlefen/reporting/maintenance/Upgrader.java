package com.fenlefen.reporting.maintenance;

import com.fenlefen.common.Config;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.db.DbConnection;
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

public class Upgrader {

    /**
     * Returns the names of the subdirectories of the upgrade path. These names serve both as
     * upgrade steps and as version strings.
     */
    public static List<String> getUpgradeNames() throws IOException {
        //Get a list of the directories in the upgradeDirectory
        String path = getUpgradePath();
        File upgradeDirectory = new File(path);
        List<String> upgradeNames = new ArrayList<String>();
        // File.list returns null when the path is missing or not a directory.
        String[] names = upgradeDirectory.list();
        if(names == null){
            throw new IOException("Cannot read upgrade directory: " + path);
        }
        for(String name : names){
            File upgradeFile = new File(upgradeDirectory, name);
            if(upgradeFile.isDirectory())
                upgradeNames.add(name);
        }
        // Upgrades are applied and versions compared in plain string order, so names must sort
        // correctly as text, as zero-padded prefixes like "000-" do.
        Collections.sort(upgradeNames);
        return upgradeNames;
    }

    public static Connection connect(String dburl, String dbuser, String dbpass) throws SQLException {
        return DbConnection.getConnection(dburl, dbuser, dbpass);
    }

    /** Updates the database if not at the expected version.
     * <p></p>
     * If <code>reinstall</code> is <code>true</code>, this method will delete all tables and functions and re-install
     * the entire schema. Only use this method if you understand the consequences. If <code>reinstall</code> is
     * <code>false</code> only an incremental update is performed.
     *
     */
    public static String upgrade(final Connection connection, boolean reinstall, String stop) throws Exception {
        // Update atomically
        connection.setAutoCommit(false);

        // An empty string means no schema was recognised. In that case every upgrade is applied.
        String currentVersion = getCurrentVersion(connection);

        String latestVersion = getLatestVersion(connection);

        // An unversioned schema that still has the pre-6.3 table is refused rather than upgraded
        // over.
        if(currentVersion.length() == 0 && isPre63(connection)) {
            throw new Exception("The database schema is pre-6.3 and is not supported");
        }
        final List<String> upgradeNames = getUpgradeNames();

        // stop must name an existing upgrade. It is checked before anything in the database
        // changes.
        if(stop != null){
            boolean search = false;
            for(String upgrade : upgradeNames){
                if(upgrade.equals(stop)){
                    search = true;
                    break;
                }
            }
            if(!search){
                throw new FenlefenException("Upgrade not found: " + stop);
            }
        }

        if(reinstall){
            Trace.debug("Re-installing");
            currentVersion = "";
        }

        if(currentVersion.equals(latestVersion) && reinstall == false){
            Trace.debug("No upgrade required");
            return "";
        }

        final String databaseType = getDatabaseType(connection);

        if(reinstall){
            Trace.debug("Dropping all tables...");

            // if there is nothing in the database this is essentially a no-op (excepting some database calls)
            Collections.reverse(upgradeNames);
            // Every init script is run newest first with failures allowed, to remove the existing
            // schema. Afterwards the list is restored to ascending order so that all upgrades are
            // applied from the start.
            for(String upgradeName : upgradeNames){
                final String upgrade = getUpgradePath() + File.separator + upgradeName;

                final File initFile = new File(upgrade + File.separator + databaseType + "-init.sql");
                if(initFile.isFile()){
                    execute(connection,initFile, true);
                }
            }
            Collections.reverse(upgradeNames);
            Trace.debug("Done dropping all tables");
        }

        String lastUpgrade = "";
        for(String upgradeName : upgradeNames){
            // Skips upgrades whose name sorts at or before the installed version.
            if(upgradeName.compareTo(currentVersion) <= 0){
                Trace.debug(upgradeName + ": already applied");
            } else {
                final String upgrade = getUpgradePath() + File.separator + upgradeName;

                List<File> scripts = new ArrayList<File>(3);

                final File initFile = new File(upgrade + File.separator + databaseType + "-init.sql");
                final File updateFile = new File(upgrade + File.separator + databaseType + "-update.sql");
                final File finalFile = new File(upgrade + File.separator + databaseType + "-final.sql");

                if(initFile.isFile()){
                    scripts.add(initFile);
                }

                if(updateFile.isFile()){
                    scripts.add(updateFile);
                }

                if(finalFile.isFile()){
                    scripts.add(finalFile);
                }

                if(scripts.size() == 0){
                    Trace.debug("No upgrade scripts for: " + databaseType + " could be found in: " + upgrade);
                } else {
                    // Scripts run in the order init, update, final. Only a failure in an update script
                    // aborts the run.
                    for(File file : scripts){
                        Trace.debug("Applying upgrade script "+ file.getName() + " (" + upgradeName + ")");

                        boolean allowFail = file.equals(initFile) || file.equals(finalFile);
                        execute(connection, file, allowFail);
                    }

                    //version numbers less than this had no versions table to update
                    if(upgradeName.compareTo("000-topology") >= 0){
                        updateCurrentVersion(connection, upgradeName);
                    }
                    // Each upgrade is committed on its own, so a later failure leaves the earlier upgrades
                    // in place.
                    connection.commit();
                    lastUpgrade = upgradeName;
                }
            }

            // stop is inclusive: the run ends after the named upgrade, whether it was applied,
            // already applied or had no scripts.
            if(stop != null && stop.equals(upgradeName)){
                break;
            }
        }

        // Returns the last upgrade committed, or "" when none was applied.
        return lastUpgrade;
    }


    /** Executes the SQL commands parsed from the given file.
     *
     */
    private static void execute(final Connection connection, File file, boolean allowFail) throws Exception {
        Reader reader = new BufferedReader(new FileReader(file));
        SqlScript script = new SqlScript();
        List<SqlScript.SqlCommand> commands;
        try {
            commands = script.parse(reader);
        } finally {
            reader.close();
        }
        for(SqlScript.SqlCommand command : commands){
            try{
                execute(connection, command.getSQL());
            }catch(Exception ex){
                // Failures are tolerated in init and final scripts (e.g. dropping tables which don't exist),
                // so they don't stop the installation from continuing.
                if(allowFail){
                    // The failing command is skipped and the next one in the same script still
                    // runs.
                    continue;
                }
                // roll back any open transaction
                try { connection.rollback(); } catch (SQLException ignore) {}
                // Reports the canonical file path and the script line number of the failing
                // command.
                String message = "SQL Errror in \"" + file.getCanonicalFile() + "\" on line " + command.getLineNumber() +
                        ": " + ex.getMessage();
                Trace.debug(message);
                throw new Exception(message);
            }
        }
    }

    /** Gets the current version recorded in the database.
     * <p></p>
     * An empty string signifies no installed schema.
     *
     */
    public static String getCurrentVersion(final Connection connection){
        // No row gives "". An empty stored value maps to "000-initial". A failed query gives
        // "000-initial" when the 6.3 tables are present, otherwise "".
        String currentVersion = "";
        Trace.debug("Querying current version...");
        try(Statement statement = connection.createStatement();
            final ResultSet resultSet = statement.executeQuery("SELECT Value FROM versions WHERE Name='schema'")){
            if(resultSet.next()){
                currentVersion = resultSet.getString(1);
                //The versions table in pre-UPGRADE-000-topology wasn't populated
                if(currentVersion != null && currentVersion.length() == 0){
                    Trace.debug("Version table exists but value is empty, using 000-initial");
                    currentVersion = "000-initial";
                }
            }
        } catch (SQLException ex) {
            // all good. This takes care of a database with no tables at all
            Trace.debug("Exception getting current version (may be expected)",ex);

            // The 6.3 schema has no version table, so detect 6.3 and assume it is at the 000-initial level.
            if(is63(connection)){
                Trace.debug("The current version is 6.3");
                currentVersion = "000-initial";
            }
        }

        return currentVersion;
    }

    /** Gets the latest version available.
     * <p></p>
     * The latest version is the lexicographical last directory name in <code>sql/upgrade</code>
     *
     */
    public static String getLatestVersion(final Connection connection) {
        String latest = "";
        try {
            List<String> names = getUpgradeNames();
            // With no upgrade directories this returns "", which equals the version of an empty
            // database. In that case upgrade reports that nothing is required.
            if(names.size() <= 0) return "";
            latest = names.get(names.size()-1);
        }
        catch(IOException ex) {
            Trace.debug("Exception getting latest version (may be expected)", ex);
        }
        return latest;
    }

    /** Returns the name of the directory containing upgrade files.
     *
     */
    private static String getUpgradePath() throws IOException {
        File systemConf = Config.getSystemConf();
        // The returned path already ends with a separator.
        return systemConf.getCanonicalPath() + File.separator + "sql" + File.separator + "upgrade" + File.separator;
    }

    /** Runs the given SQL statement.
     * @param sql The SQL statement.
     * @return <code>true</code> if the statement succeeds and returns a result set.
     *
     */
    private static boolean checkQuerySucceeds(final Connection connection, final String sql) {
        boolean exists = false;
        try(Statement statement = connection.createStatement()){
            // Statement.execute is true only when the first result is a result set. Any
            // SQLException gives false.
            return statement.execute(sql);
        } catch (SQLException ex) {
            Trace.debug("Exception running query (may be expected):\n" + sql, ex);
        }
        return exists;
    }

    /** Determines if the schema is pre-6.3.
     *
     */
    private static boolean isPre63(final Connection connection){
        // The schema is treated as pre-6.3 when the persistent_stat_targets table can be queried.
        return checkQuerySucceeds(connection,"SELECT COUNT(*) FROM persistent_stat_targets");
    }

    /** Determines if the schema is exactly that of 6.3.
     *
     */
    private static boolean is63(final Connection connection){
        // The schema is treated as 6.3 when metric_groups can be queried.
        return checkQuerySucceeds(connection,"SELECT COUNT(*) FROM metric_groups");
    }

    /** Updates the 'schema' row of the 'versions' table with the given version.
     * <p>The versions table may not exist yet, so the exception is suppressed.</p>
     */
    private static void updateCurrentVersion(final Connection connection, final String version){
        // If there is no 'schema' row, nothing is updated and no error is raised, so the version
        // goes unrecorded.
        final String sql = "UPDATE versions SET Value = ? WHERE Name = 'schema'";
        try{
            PreparedStatement statement = connection.prepareStatement(sql);
            try{
                statement.setString(1, version);
                statement.execute();
            } finally {
                statement.close();
            }
        } catch (SQLException ex) {
            Trace.debug("Exception running query (may be expected):\n" + sql, ex);
        }
    }

    private static String getDatabaseType(final Connection connection) throws Exception{
        // The returned name is the prefix of the script file names, such as "mysql-update.sql".
        // Any product name not matched below aborts the upgrade.
        String type = connection.getMetaData().getDatabaseProductName();
        if(type.equals("Oracle")) return "oracle";
        if(type.equals("Microsoft SQL Server")) return "mssql";
        if(type.equals("MySQL")) return "mysql";
        // DB2 is matched by prefix only, so any product name beginning with "DB2" is accepted.
        if(type.startsWith("DB2")) return "db2";

        throw new Exception("Unknown database type: " + type);
    }

    private static void execute(final Connection connection, String sql) throws SQLException {
        Trace.debug("Executing: " + sql);
        Statement s = null;
        try {
            s = connection.createStatement();
            s.execute(sql);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (s != null)
                s.close();
        }
    }

}

/*
 * Upgrades and installs per-component database schemas by running SQL scripts found under the
 * system configuration directory. upgradeComponent reads the stored version from
 * apigateway_versions, falls back to probing for known tables and columns when no nonzero version
 * is stored, then doUpgrade runs every numbered upgrade directory above that version in ascending
 * order, recording the version and committing after each step that has a script.
 * installDBComponent runs a single install script chosen by database type and reads back the
 * version it leaves. hasTable, hasColumn and getSchema all go through getDatabaseType so that
 * identifier case and schema match the database in use.
 */
package com.fenlefen.upgrade.db;

import com.fenlefen.common.Config;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.SqlScript;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBUpgradeUtils {
    
    public static Connection getConnection(String jdbcURL, String username, String password) throws SQLException
    {
            return DbUtility.getConnection(jdbcURL,username,password);
    }  
    
    /**
     * Returns -1 in three cases: no row for the component, a stored version of 0, or a failed
     * query. Callers treat all three alike as "unknown" and fall back to probing the schema.
     */
    private static int getCurrentVersion(Connection connection, String component ) {
        int version = -1;
        ResultSet resultSet = null;
        String sqlQuery = "SELECT Version FROM apigateway_versions where Name= ?";

        try(PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery)){
            preparedStatement.setString(1, component);
            resultSet = preparedStatement.executeQuery();


            if (resultSet.next()) {
               version = resultSet.getInt("Version");
               // A stored 0 becomes -1, so upgradeComponent probes the tables instead of trusting
               // it. For example, a row holding 0 for "kps" leads to getKPSVersion.
               if (version == 0) {
                    version = -1;
               }
            }
        }
        catch (SQLException e) {
            // version stays -1 if the versions table cannot be read
        }
        finally {
            DbUtility.closeResultSet( resultSet );
        }
        Trace.info( "Current version for component named " + component + " in db is " + version);
        return version;
    }
    
    /**
     * Maps the JDBC product name to the key used in script paths, such as
     * sql/mssql/<component>.sql or <step>/mssql.sql. Oracle, SQL Server and MySQL must match
     * exactly, while DB2 and MariaDB match by prefix. Any other product throws.
     */
    private static String getDatabaseType(Connection connection) throws Exception {
        DatabaseMetaData databaseMetaData = connection.getMetaData();

        String type = databaseMetaData.getDatabaseProductName();

        if (type.equals("Oracle")) {
            return "oracle";
        }
        else if (type.equals("Microsoft SQL Server")) {
            return "mssql";
        }
        else if (type.equals("MySQL")) {
            return "mysql";
        }
        else if (type.startsWith("DB2")) {
            return "db2";
        }                                
        else if (type.startsWith("MariaDB")) {
            return "mariadb";
       } else {
            throw new Exception("Unknown database type: " + type);
        }                            
    }

    /**
     * Runs the parsed commands in file order. With ignoreSQLErrors set, a failing command is
     * skipped. Otherwise the connection is rolled back and an exception naming the file and the
     * command's line number is thrown, so no later command runs. Every caller in this class passes
     * false.
     */
    private static void execute(Connection connection, File file, boolean ignoreSQLErrors) throws Exception {

        // get a list of all the commands in the file.
        List<SqlScript.SqlCommand> sqlCommands = readCommandsFromFile(file);

        // execute the commands.
        for (SqlScript.SqlCommand cmd : sqlCommands) {
            try {
                execute(connection, cmd.getSQL());
            }
            catch (Exception e)
            {
                if ( ignoreSQLErrors ) continue;
                try
                {
                    // With auto-commit off, this undoes everything since the last commit: earlier
                    // commands of this file and of the current upgrade step. Steps that doUpgrade
                    // has already committed are kept.
                    connection.rollback();
                }
                catch ( SQLException e2 )
                {
                    Trace.error( "Rollback failed " + e2.getMessage() );
                }

                String msg = "SQL Error in \"" + file.getCanonicalFile() + "\" on line " + cmd.getLineNumber() + ": " + e.getMessage();

                Trace.debug( msg );
                throw new Exception(msg);
            }
        }
    }

    /**
     * A read error is traced and thrown as an SQLException, so nothing is run for that file.
     */
    private static List<SqlScript.SqlCommand> readCommandsFromFile(File file) throws SQLException {
        Reader reader = null;
        List<SqlScript.SqlCommand> sqlCommands = Collections.emptyList();
        try
        {
            reader = new BufferedReader(new FileReader(file));
            SqlScript sqlScript = new SqlScript();
            sqlCommands = sqlScript.parse(reader);
            // The finally block closes the reader again. Closing a Reader that is already closed
            // has no effect.
            reader.close();
        }
        catch (IOException e)
        {
            Trace.error("Error reading file");
            // The cause is kept on the SQLException. The exception is thrown before any command
            // runs.
            throw new SQLException("Error reading file " + file, e);
        } finally {
            try {
                if(reader != null)
                    reader.close();
            } catch (IOException ex) {
                Trace.error("Error closing SQL file");
            }
        }
        
        return sqlCommands;
    }

    /**
     * Each command gets a fresh Statement, which is closed in the finally block even when execute
     * fails. The SQLException reaches the file-level execute unchanged.
     */
    private static void execute(Connection connection, String sql) throws SQLException {
        Trace.debug("The SQL command going to execute is ...." + sql);
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.execute(sql);
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (statement != null)
                statement.close();
        }
    }
    

    private static int getAnalyticsVersion(Connection connection)throws Exception {
        // The pre-6.3 table is checked first, so its presence rejects the schema even when
        // metric_groups also exists.
        if (hasTable(connection, "persistent_stat_targets")) {
            throw new Exception( "The database schema is pre-6.3 and is not supported");
        }
        
        if (hasTable(connection, "metric_groups")) {
            return 1;
        }
        
        throw new Exception("Failed to find Analytics version");
    }
    
    /**
     * Only returns 0 when the table exists; a missing table throws, which stops upgradeComponent
     * before any script runs.
     */
    private static int getOAuthClientVersion(Connection connection)throws Exception {
        boolean tableExist = hasTable(connection, "oauth_client_access_token");
        if (!tableExist){
            String msg = "OAuth Client side tables are not setup. Please install tables. No upgrades required at this time";
            Trace.error(msg);
            throw new Exception(msg);
        }
        return 0;
    }
    
    /**
     * Probes the schema in stages. Both tables missing or either one missing throws. With no
     * authz_code column in oauth_access_token the result is 0. With that column but no
     * authorizationCode in oauth_authz_code it is 1, and with both it is 2.
     */
    private static int getOAuthServerVersion(Connection connection)throws Exception {
        boolean tableExist = hasTable(connection, "oauth_access_token") 
                && hasTable(connection, "oauth_authz_code");
        
        if (!tableExist){
            String msg = "OAuth Server side tables are not setup. Please install tables. No upgrades required at this time";
            Trace.error(msg);
            throw new Exception(msg);
        }
        
        boolean columnExist = hasColumn(connection, "authz_code", "oauth_access_token");
        if(!columnExist)
            return 0;
        columnExist = hasColumn(connection, "authorizationCode", "oauth_authz_code");
        if(!columnExist)
            return 1;
        else
            return 2;
    }
    
    /**
     * kps_object means version 1 whatever else exists. Only kps_property means version 0, and
     * neither table throws.
     */
    private static int getKPSVersion(Connection connection)throws Exception {
        if( !hasTable( connection, "kps_object" ) ) {
            if(hasTable( connection, "kps_property" )) {
                Trace.debug("KPS at version 0");
                return 0;
            } else {
                throw new Exception("KPS version lookup failed");
            }
        }
        Trace.debug("KPS at version 1");
        return 1;
    }
    
    /**
     * Returns the version the component ends at. The name is checked against the four known
     * components only when the stored version is unknown; a component with a stored version goes
     * straight to doUpgrade.
     */
    public static int upgradeComponent(Connection connection, String componentName)throws SQLException, Exception {
        int versionInDB = getCurrentVersion( connection, componentName );
        if(versionInDB == -1){
            switch(componentName){
                case "analytics": 
                    versionInDB = getAnalyticsVersion(connection);
                    break;
                case "kps": 
                    versionInDB = getKPSVersion(connection);
                    break;
                case "oauth-server": 
                    versionInDB = getOAuthServerVersion(connection);
                    break;
                case "oauth-client": 
                    versionInDB = getOAuthClientVersion(connection);
                    break;
                default:throw new Exception("No upgrade component found");
                }
        }
        return doUpgrade( connection, versionInDB, componentName);
    }
    
    /**
     * The script path is <system conf>/sql/<dbType>/<component>.sql. The returned version is read
     * back after the script, so it is -1 unless the script leaves a nonzero row in
     * apigateway_versions.
     */
    public static int installDBComponent(Connection connection, String componentName)throws Exception{
            connection.setAutoCommit(false);
            String databaseType = getDatabaseType(connection);
            Trace.debug("db type is: " + databaseType);
            String componentSchema =  getInstallPath(componentName, databaseType);
            File installFile = new File(componentSchema);     
            if(installFile.isFile()) {
                execute(connection, installFile, false);
                return  getCurrentVersion( connection, componentName );
            }
            else
                throw new Exception("No install file found here:" + installFile);                                
    }
    
    /**
     * Returns the last step applied, or the input version when nothing applies. Each step is a
     * directory named by its number holding one script per database type.
     */
    private static int doUpgrade( Connection connection, int version, String componentName ) throws SQLException, Exception {
        connection.setAutoCommit(false);
        
        // Which database are we using ?
        String databaseType = getDatabaseType(connection);

        Trace.debug( "db type is: " + databaseType );
        Trace.debug( "Version " + version );

        List<Integer> sortedUpgradesForComponent = getUpgradeNames(componentName);       //This is in ascending order
        
        //Generate the list of upgrade Files that are required.
        List<Integer> requiredUpgrades = new ArrayList<>();
        for(Integer i: sortedUpgradesForComponent){
            // Only strictly newer steps are kept. For example, version 2 with directories 1, 2, 3
            // and 5 runs 3 then 5.
            if( i > version )
                requiredUpgrades.add(i);
        }

        if( requiredUpgrades.isEmpty() ) {
            Trace.info("Version " + version + " is the latest version for component " + componentName );
            Trace.info( "No upgrade required");
            return version;
        }

        int lastUpgrade = version;
        for(Integer upgradeVersion: requiredUpgrades ){
            String upgrade = getUpgradePath( componentName ) + File.separator + upgradeVersion;

            List<File> scripts = new ArrayList<File>( 1 );

            File updateFile = new File(upgrade + File.separator + databaseType+".sql");
            Trace.debug( "file is :" + updateFile );
            if( updateFile.isFile() )
                scripts.add(updateFile);

            // A step with no script for this database changes neither the stored version nor
            // lastUpgrade. A later step that does run still records its own higher number.
            if( scripts.size() == 0 ) {
                Trace.debug( "No upgrade scripts for: " + databaseType +
                    " could be found in: " + upgradeVersion );

                //found nothing... but keep going.
                continue;
            }

            for( File file : scripts ) {
                Trace.debug( "Applying upgrade script " + file.getName() + " (" + upgradeVersion + ")" );
                execute( connection, file, false );
            }
            // store current version
            updateCurrentVersion( connection, upgradeVersion, componentName );
            connection.commit();

            lastUpgrade = upgradeVersion;
        }
        Trace.always( "Component named:" + componentName + " is now at version " + lastUpgrade );
        return lastUpgrade;
    }
    
    /**
     * Returns false on any exception, including an unknown database type. Oracle and DB2 names are
     * upper-cased to match how those catalogs store unquoted identifiers. A null schema places no
     * schema limit on getTables. The name is a JDBC pattern, in which _ matches any single
     * character.
     */
    private static boolean hasTable( Connection connection, String table){
        try {
            DatabaseMetaData meta = connection.getMetaData();
            String type = getDatabaseType(connection);
            String schema = getSchema(connection, type);
            Trace.debug("Schema is " + schema);
            if(type.equals("db2") || type.equals("oracle")){
                table = table.toUpperCase();
            }
            try (ResultSet res = meta.getTables(null, schema, table, null)) {

                if(res.next()){
                    Trace.debug("Found table " + res.getString("TABLE_NAME"));
                    return true;
                }
            }
            Trace.debug("Table meta lookup failed for table " + table);
        } catch (Exception ex) {
            Trace.always("Exception finding table name = " + table, ex);
        }
        return false;
    }
    
    /**
     * Works the same way as hasTable, with both the table and the column upper-cased for Oracle
     * and DB2. Any exception or no matching row gives false.
     */
    private static boolean hasColumn( Connection cnx, String column, String table){
        try {
            DatabaseMetaData meta = cnx.getMetaData();
            String type = getDatabaseType(cnx);
            String schema = getSchema(cnx, type);
            Trace.debug( "Schema is " + schema );
            if(type.equals("db2") || type.equals("oracle")) {
                table = table.toUpperCase();
                column = column.toUpperCase();
            }
            try (ResultSet res = meta.getColumns(null, schema, table, column)) {

                if(res.next()){
                    Trace.debug( "Found column " + res.getString("COLUMN_NAME")
                        + " in table " + res.getString( "TABLE_NAME" ) 
                        + "in schem " + res.getString( "TABLE_SCHEM" ) 
                        + " catalog " + res.getString( "TABLE_CAT" ) 
                    );
                    return true;
                }
            }
            Trace.debug("Table meta lookup failed for column " + column);
        } catch (Exception ex) {
            Trace.always( "Exception finding column name = " + column, ex);
        }
        return false;
    }
    
    /**
     * Returns null for databases other than Oracle and DB2. For those two, the upper-cased JDBC
     * user name is kept as the fallback and replaced by the session's current schema when that
     * query succeeds.
     */
    private static String getSchema(Connection connection, String type)throws SQLException{
        String schema = null;
        //Only required by Oracle and DB2
        if(!type.equals("oracle") && !type.equals("db2")) { 
            return schema; //setting to null for other types
        }
        
        DatabaseMetaData meta = connection.getMetaData();
        schema = meta.getUserName().toUpperCase();

        String query = "";
        if(type.equals("oracle")){
            query = "SELECT sys_context('USERENV', 'CURRENT_SCHEMA') FROM dual";
        }
        if(type.equals("db2")){
            query = "VALUES CURRENT SCHEMA";
        }

        try{
            // Failures are only traced here, so a missing privilege or a null result keeps the
            // user-name schema.
            schema = executeSchemaQuery(connection, query);
        } catch(Exception e){
            Trace.debug(e.getMessage());
        }
        return schema;      
    }
    
    /**
     * Uses only an UPDATE, so if no row matches the component nothing is stored and no error is
     * raised. SQL errors are traced rather than thrown, so the upgrade goes on and still commits.
     */
    private static void updateCurrentVersion( Connection connection, int version, String componentName ) {
        String sqlQuery = "UPDATE apigateway_versions SET Version = ? WHERE Name = ?";

        try(PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery)){
            preparedStatement.setInt(1, version);
            preparedStatement.setString(2, componentName);          

            preparedStatement.execute();
        }
        catch (SQLException e) {
            // the versions table may not exist yet
            Trace.info( "Failed updating versions table, if table does not exist it will be created by the sql update" );
            Trace.debug("Exception running query (may be expected):\n" 
                + sqlQuery + "\n with version = " + version
                + "and component Name = " + componentName
                + ", exception: " + e.getMessage());
        }
    }
    
    /**
     * The returned path ends with a separator. It sits under <system
     * conf>/sql/upgrades/<component>.
     */
    private static String getUpgradePath(String component)throws IOException{
        File systemConf = Config.getSystemConf();
        return systemConf.getCanonicalPath()  
                + File.separator + "sql"
                + File.separator + "upgrades"
                + File.separator + component
                + File.separator;
    }
    
    private static String getInstallPath(String component, String dbType )throws IOException{
        File systemConf = Config.getSystemConf();
        return systemConf.getCanonicalPath()  
                + File.separator + "sql"
                + File.separator + dbType
                + File.separator + component + ".sql";
    }
    
    /**
     * Every subdirectory name must parse as an integer after trimming, or NumberFormatException is
     * thrown. Plain files are ignored. The sort is numeric, so 10 comes after 9.
     */
    private static List<Integer> getUpgradeNames( String component ) throws IOException{
        String componentPath = getUpgradePath(component);
        File upgradeDirectory = new File(componentPath);
        List<Integer> upgradeNames = new ArrayList<>();

        for(String name: upgradeDirectory.list()){
            File upgradeFile = new File(upgradeDirectory, name);
            if(upgradeFile.isDirectory())
                upgradeNames.add(Integer.parseInt(name.trim()));
        }
        Collections.sort(upgradeNames);
        return  upgradeNames;
    }
    
    /**
     * Takes the first column of the first row. No row or a null value throws. The ResultSet is
     * closed along with the statement in the finally block.
     */
    public static String executeSchemaQuery(Connection con, String query) throws Exception {
        String schema = null;

        Statement stmt = null;

        try {
            stmt = con.createStatement();

            ResultSet rs = stmt.executeQuery(query);

            if(rs.next()) {
                schema = rs.getString(1);
                Trace.debug("Successfuly retrieved Schema +'" + schema
                    + "' with query: " + query
                    );
            }
        }
        catch (SQLException e) {
            Trace.debug("Failed to find Schema with query, use User ID");
            throw e;
        }
        finally {
            if (stmt != null)
                stmt.close();
        }
        if(schema == null) {
            throw new Exception("Could not retrieve schema");
        }
        return schema;
    }
}

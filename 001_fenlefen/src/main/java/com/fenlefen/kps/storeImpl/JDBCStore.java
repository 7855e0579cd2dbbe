/*
 * Supplies read-only store transactions backed by JDBC connections. When the config holds
 * "dbConnectionName", connections come from a named database connection entity looked up in the
 * entity store held in the context. Otherwise they come from a pooled BasicDataSource built from
 * the "username", "password", "url" and "driver" config values. Either source is created lazily on
 * first use and cached in a field, and disconnect closes and clears both so the next request
 * builds them again.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.kps.Transaction;

import java.sql.Connection;

import org.apache.commons.dbcp.BasicDataSource;

public class JDBCStore extends AbstractStore {

    public static final String DESC = "Fenlefen JDBC implementation (read only).";

    public JDBCStore() {
        config.put("description", DESC);
    }

    /**
     * Each transaction draws its own connection from the cached source, and JDBCTransaction.close
     * closes it again.
     */
    public Transaction beginTransaction() {
        return new JDBCTransaction(this, getConnection());
    }

    /**
     * Shares the instance lock with getConnection, so closing and lazy creation never interleave.
     */
    public synchronized void disconnect() {

        // Each source is closed in its own try block, so a failure closing the pool still lets the
        // named connection close; errors are only logged.
        try {
            if (basicDataSource != null)
                basicDataSource.close();
        } catch (Exception e) {
            Utils.error(this, "Error closing db connection: " + e);
        }
        try {
            if (dbConnection != null)
                dbConnection.close();
        } catch (Exception e) {
            Utils.error(this, "Error closing db connection: " + e);
        }
        // Both fields are cleared even if closing failed, so the next getConnection rebuilds from
        // config.
        dbConnection = null;
        basicDataSource = null;
    }

    private synchronized Connection getConnection() {
        try {
            String dbConnectionName = (String) config.get("dbConnectionName");
            // A named connection takes precedence over the url and driver settings.
            if (dbConnectionName != null) {
                if (dbConnection == null) {
                    EntityStore es = (EntityStore) context.get().get("entityStore");
                    PasswordCipher passwordCipher = (PasswordCipher) context.get().get("passwordCipher");

                    ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
                    // For a dbConnectionName of "Main", the path ends in "name=Main".
                    Entity entity = shkf.getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name=" + dbConnectionName);
                    ESPK connectionPK = entity.getPK();

                    dbConnection = DbConnectionCache.getConnection(es, connectionPK, passwordCipher);
                }
                return dbConnection.getConnection();
            } else {
                // The pool reads its settings only once, so later config changes apply only after
                // disconnect.
                if (basicDataSource == null) {
                    basicDataSource = new BasicDataSource();
                    basicDataSource.setUsername((String) config.get("username"));
                    basicDataSource.setPassword((String) config.get("password"));
                    basicDataSource.setUrl((String) config.get("url"));
                    basicDataSource.setDriverClassName((String) config.get("driver"));
                }
                return basicDataSource.getConnection();
            }
        } catch (Exception e) {
            Utils.runtimeException(this, "Cannot get connection", e);
        }
        return null;
    }

    /**
     * Created lazily in getConnection and released in disconnect.
     */
    private DbConnection dbConnection;
    private BasicDataSource basicDataSource;
}

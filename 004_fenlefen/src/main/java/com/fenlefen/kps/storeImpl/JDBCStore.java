/*
 * Supplies JDBC connections to read-only transactions, drawing them either from a named
 * DbConnection looked up in the entity store or from a DBCP BasicDataSource built from the
 * username, password, url and driver settings. Whichever source is chosen is created lazily on
 * first use and kept until disconnect closes and clears it.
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
import com.fenlefen.kps.impl.EncoderImpl;

import java.sql.Connection;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * A read only store backed by a JDBC connection, taken either from a configured
 * DbConnection or from a data source built from the store's own settings.
 */
public class JDBCStore extends AbstractStore {
	public static final String DESC = "Fenlefen JDBC implementation (read only)."; 

    public JDBCStore() {
        // The description is kept in the same config map that holds the connection settings.
        config.put("description", DESC);
    }

    public Transaction beginTransaction() {
        // Each transaction gets its own connection and closes it in JDBCTransaction.close.
        return new JDBCTransaction(this, getConnection());
    }

    /**
     * Synchronized with getConnection so that a source cannot be rebuilt while it is being closed.
     * Each close has its own try block, so a failure closing one source still lets the other
     * close.
     */
    public synchronized void disconnect() {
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
    	// Both fields are cleared even when a close failed, so the next getConnection builds a new
    	// source.
    	dbConnection = null;
    	basicDataSource = null;
    }
    

    private synchronized Connection getConnection() {
        try {
        	// override the username, password, url and driver if we are using a DbConnection
        	String dbConnectionName = (String)config.get("dbConnectionName");
        	// A configured dbConnectionName takes precedence, and the username, password, url and
        	// driver settings are then ignored.
        	if (dbConnectionName != null) {
        		if (dbConnection == null) {
                	EntityStore es = (EntityStore)context.get().get("entityStore");
               		EncoderImpl encoder = (EncoderImpl)context.get().get("passwordCipher");
               		PasswordCipher passwordCipher = encoder.getPasswordCipher();		
               		
               		// find db connection
                	ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
                	// The path selects the DbConnection with this name inside the group named
                	// Database Connections.
                	Entity entity = shkf.getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name=" + dbConnectionName);
                	ESPK connectionPK = entity.getPK();	
                	dbConnection = DbConnectionCache.getConnection(es, connectionPK, passwordCipher);  		
        		}
        		return dbConnection.getConnection();
        	} else {
        		// The settings are read only when the data source is first built, so changes to
        		// them take effect only after disconnect.
        		if (basicDataSource == null) {
        			basicDataSource = new BasicDataSource();
        			basicDataSource.setUsername((String)config.get("username"));
        			basicDataSource.setPassword((String)config.get("password"));
        			basicDataSource.setUrl((String)config.get("url"));
        			basicDataSource.setDriverClassName((String)config.get("driver"));
        		}
        	}
            return basicDataSource.getConnection();
        } catch (Exception e) {
            // Any failure is reported here, including a missing entity, which surfaces as a
            // NullPointerException at getPK, or a bad driver class.
            Utils.runtimeException(this, "Cannot get connection", e);
            return null;
        }
    }

    private BasicDataSource basicDataSource;
    private DbConnection dbConnection;
}

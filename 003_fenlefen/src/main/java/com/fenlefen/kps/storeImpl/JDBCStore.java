package com.fenlefen.kps.storeImpl;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.kps.Transaction;
import com.fenlefen.trace.Trace;

import java.sql.Connection;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Read-only store over JDBC. The connection comes from a named DbConnection in the entity store,
 * or from a pool built from "url", "driver", "username" and "password".
 */
public class JDBCStore extends AbstractStore {
        
    public JDBCStore() {
        config.put("description", DESC);
    }
    
    @Override
    public Transaction beginTransaction() {
        // Each transaction gets its own connection from getConnection.
        return new JDBCTransaction(this, getConnection()); 
    }

    @Override
    public synchronized void disconnect() {
        // Each close has its own try, so a failure closing one source does not skip the other.
        // Both fields are then cleared so the next getConnection recreates them.
        try {
            if (basicDataSource != null) {
                basicDataSource.close();
            }
        } catch (Exception e) {
            Trace.error("Error closing db connection: " + e);
        }
        
        try {
            if (dbConnection != null) {
                dbConnection.close();
            }
        } catch (Exception e) {
            Trace.error("Error closing db connection: " + e);
        }

        dbConnection = null;
        basicDataSource = null;
    }
    
    /**
     * Synchronized with disconnect, so lazy creation and closing cannot interleave.
     */
    private synchronized Connection getConnection() {
        try {
            String dbConnectionName = (String) config.get("dbConnectionName");
            
            // "dbConnectionName" takes precedence when both it and url settings are present.
            if (dbConnectionName != null) {
                if (dbConnection == null) {
                    // The context must hold "entityStore" and "passwordCipher". An unknown
                    // connection name fails on getPK and is wrapped below.
                    EntityStore es = (EntityStore) context.get("entityStore");
                    PasswordCipher passwordCipher = (PasswordCipher) context.get("passwordCipher");
                    ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
                    Entity entity = shkf.getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name="+dbConnectionName);
                    ESPK connectionPK = entity.getPK();                
                    dbConnection = DbConnectionCache.getConnection(es, connectionPK, passwordCipher);
                }
                return dbConnection.getConnection();
            } else {
                if (basicDataSource == null) {
                    // The pool is set up once. Later config changes reach it only after
                    // disconnect.
                    basicDataSource = new BasicDataSource();
                    basicDataSource.setUsername((String) config.get("username"));
                    basicDataSource.setPassword((String) config.get("password"));
                    basicDataSource.setUrl((String)config.get("url"));
                    basicDataSource.setDriverClassName((String)config.get("driver"));
                }                                                
                return basicDataSource.getConnection();                
            }            
        } catch (Exception e) {
            throw new RuntimeException("Cannot get connection", e); 
        }
    }
    
    private DbConnection dbConnection;
    private BasicDataSource basicDataSource;
    
    public static final String DESC = "Fenlefen JDBC implementation (read only).";
}

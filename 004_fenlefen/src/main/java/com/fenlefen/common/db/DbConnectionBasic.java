/*
 * Builds one shared Apache Commons DBCP pool for a database connection whose credentials are the
 * same for every caller. The inherited constructor resolves the URL, product name and credentials.
 * This constructor then picks the driver, sets pool limits from the configuration entity, tests
 * the pool with one connection and hands it to setDataSource. Both getConnection forms borrow from
 * that single pool, and close shuts it down.
 */
package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * This is the basic implementation of a DB Connection instance which is not user specific. 
 */
public class DbConnectionBasic extends DbConnection {

	
	public DbConnectionBasic(Entity e,PasswordCipher cipher) throws GeneralSecurityException, SQLException, EntityStoreException {
		super(e,cipher);

		BasicDataSource bds = null;

		// The product name taken from the URL is matched case-insensitively against the known
		// driver keys, and only the first match configures a pool. If none matches, the constructor
		// fails with SQLException.
		Set <Object> set= getJdbcDrivers().keySet();
        Iterator<Object> iter = set.iterator();
        String key = null;
        while (iter.hasNext()) {
            key = (String) iter.next();
            if (key.equalsIgnoreCase(getProductName())) {
            	bds = new BasicDataSource();
            	String query =DbUtility.getConnValidationQuery(getProductName());
                // The driver class is looked up with the map's own key, while the validation query
                // uses the product name from the URL; the two can differ only in letter case.
                String driverClass = DbUtility.getJDBCDriver(key);    
                bds.setDriverClassName(driverClass);
                bds.setValidationQuery(query);  
                // Each borrowed connection runs the validation query first, so a stale pooled
                // connection is dropped instead of being returned.
                bds.setTestOnBorrow(true);

                // The credentials are resolved once, against an empty dictionary, so this pool
                // always logs in as one fixed user.
                bds.setUsername(getUserName().substitute(Dictionary.empty));
                bds.setPassword(getPassword().substitute(Dictionary.empty));
                bds.setUrl(getUrl());
                bds.setInitialSize(e.getIntegerValue("initialSize"));
                bds.setMaxActive(e.getIntegerValue("maxActive"));
                bds.setMaxIdle(e.getIntegerValue("maxIdle"));
                bds.setMinIdle(e.getIntegerValue("minIdle"));
                bds.setMaxWait(e.getLongValue("maxWait"));
                
                bds.setTimeBetweenEvictionRunsMillis(e.getLongValue("timeBetweenEvictionRunsMillis"));
                bds.setNumTestsPerEvictionRun(e.getIntegerValue("numTestsPerEvictionRun"));
                // The configured value is multiplied by 1800 before use, so a setting of 2 becomes
                // 3600 milliseconds.
                bds.setMinEvictableIdleTimeMillis(e.getLongValue("minEvictableIdleTimeMillis") * 60 * 30);
                bds.setPoolPreparedStatements(e.getBooleanValue("setPoolPreparedStatements"));
                
                
                // Opening and closing one connection here makes a wrong URL, driver or credentials
                // fail the constructor rather than the first request.
                Connection conn =bds.getConnection();
                conn.close();
                
                if(Trace.isDebugEnabled()){
        			Trace.debug("DB Connection successfully loaded: "+driverClass );
        		}
                break;
            }
        }
        if (bds == null) {
            throw new SQLException("No known JDBC driver for product: " + getProductName());
        }
        setDataSource(bds);            
	}
	
	
	
	
	
	@Override
	public Connection getConnection() throws SQLException {
		// The base method borrows from the pool and, when the connection is timezone aware, sets
		// the session timezone, closing the connection if that fails.
		final Connection c = super.getConnection();
		
		if(Trace.isVerboseEnabled())
		{
			BasicDataSource bds = (BasicDataSource)getDataSource();
			Trace.verbose("DataSource after getConnection {numActive = " + bds.getNumActive() + ", numIdle = " + bds.getNumIdle() + "}");
		}
		
		return c;
	}




	@Override
	public Connection getConnection(Message m) throws SQLException {
		// The message is ignored, because every caller shares the same pool and credentials.
		return getConnection();		
	}




	@Override
	public void close() throws SQLException {
		BasicDataSource bds=(BasicDataSource)getDataSource();
        if(bds!=null)
        bds.close();
		
	}



}

/*
 * Serves connections whose username or password is filled in for each request from message
 * properties. It uses a DBCP PerUserPoolDataSource, which keeps a separate pool for each username.
 * The constructor requires wildcard credentials, copies pool limits from the configuration entity
 * as defaults for each user's pool, and attaches a DriverAdapterCPDS built from the URL and driver
 * class. getConnection(Message) resolves the credentials from the message and borrows from that
 * user's pool. close shuts down all the pools.
 */
package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.el.PropertyNotFoundException;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.PerUserPoolDataSource;

public class DbConnectionPerUser extends DbConnection {
	
	public DbConnectionPerUser(Entity e,PasswordCipher cipher) throws GeneralSecurityException, SQLException, EntityStoreException {
		super(e,cipher);
    	
		 // This is the same test the factory applies, so an entity with fixed credentials is
		 // rejected with IllegalArgumentException.
		 if (!(getPasswordType()==DbConnectionFactory.PasswordType.wildcard || getUserName().containsWildcards()))
	        	throw new IllegalArgumentException("Wildcard user credentials are required");
        
		
        PerUserPoolDataSource ds = new PerUserPoolDataSource();
        ds.setDefaultMaxActive(e.getIntegerValue("maxActive"));
        ds.setDefaultMaxIdle(e.getIntegerValue("maxIdle"));
        ds.setDefaultMaxWait(e.getIntegerValue("maxWait"));

        ds.setTimeBetweenEvictionRunsMillis(e.getIntegerValue("timeBetweenEvictionRunsMillis"));
        ds.setNumTestsPerEvictionRun(e.getIntegerValue("numTestsPerEvictionRun"));
        // The configured value is multiplied by 1800, so a setting of 2 becomes 3600 milliseconds.
        ds.setMinEvictableIdleTimeMillis(e.getIntegerValue("minEvictableIdleTimeMillis") * 60 * 30);

        DriverAdapterCPDS cpds = new DriverAdapterCPDS();
        cpds.setUrl(getUrl());
        cpds.setPoolPreparedStatements(e.getBooleanValue("setPoolPreparedStatements"));
        try {
        // Loading the driver can fail with an Error as well as an exception, so any Throwable is
        // logged and rethrown as SQLException.
        cpds.setDriver(getJdbcDriver());
        }catch (Throwable t) {
            Trace.error(t);
            throw new SQLException("Cannot load JDBC driver: " + getJdbcDriver(), t);
        }
        if(Trace.isDebugEnabled())
        	Trace.debug("["+this.getDatabaseConnectionName()+"] DB Connection successfully loaded: "+getJdbcDriver() );            		                                    
        
        ds.setConnectionPoolDataSource(cpds);       
        ds.setValidationQuery(DbUtility.getConnValidationQuery(getProductName()));
        ds.setTestOnBorrow(true);
        
        setDataSource(ds);
	}
	
	@Override
	public Connection getConnection(Message m) throws SQLException {
		try {
	       PerUserPoolDataSource perUserPoolDataSource = (PerUserPoolDataSource)getDataSource();
	       // Substitution against the message fills in the wildcards. A missing property raises
	       // PropertyNotFoundException, which is handled below.
	       String username=getUserName().substitute(m);
	       String password=getPassword().substitute(m);
	      
	       if(Trace.isDebugEnabled())
	    	   Trace.debug("["+ getDatabaseConnectionName()+"]: Getting DB connection for user ["+username+"]");
	       
	       return perUserPoolDataSource.getConnection(username, password);
		}catch(PropertyNotFoundException e) {
			Trace.error(e);
			// The detail goes only to the trace log, and callers get a plain SQLException.
			throw new SQLException("Cannot get a database connection as wildcard property is missing");
		}
	}
	
	@Override
	public void close() throws SQLException {
		PerUserPoolDataSource perUserPoolDataSource = (PerUserPoolDataSource)getDataSource();
        if (perUserPoolDataSource != null)
        	perUserPoolDataSource.close();
	}


}

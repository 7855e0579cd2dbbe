/*
 * Creates pooled JDBC connections whose username and password are templates filled in from each
 * message. The constructor reads the connection settings from the entity and resolves the
 * password, either as a wildcard template or as decrypted stored bytes. It looks up the driver
 * class and validation query through DbUtility by the product name taken from the URL, then
 * attaches a DriverAdapterCPDS to a PerUserPoolDataSource. getConnection substitutes the
 * credentials from the message and borrows from the pool kept for that user.
 */
package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.PerUserPoolDataSource;

public class DbConnectionPerUser extends DbConnection {
  
    private WildcardedString usernameWild;
    private WildcardedString passwordWild;
    
    private PerUserPoolDataSource dataSource; 
    
    public DbConnectionPerUser(Entity entity, PasswordCipher cipher) throws GeneralSecurityException, SQLException, EntityStoreException {
        
        this.databaseConnectionName = entity.getStringValue("name");
        
        Trace.debug("Setting up per user datasource for DB Connection: " + this.databaseConnectionName);
        // username and password
        this.usernameWild = new WildcardedString(entity.getStringValue("username"));
        
        // valueOf throws IllegalArgumentException when the stored passwordType matches no constant
        // of the enum, so the constructor fails before any pool is built.
        DbConnectionFactory.PasswordType passwordType = DbConnectionFactory.PasswordType.valueOf( entity.getStringValue("passwordType") );
        if (passwordType == DbConnectionFactory.PasswordType.wildcard) {
          this.passwordWild = new WildcardedString(entity.getStringValue("wildcardPassword"));
        } else {
          byte[] passwd = entity.getBinaryValue("password");
          
          // decrypt the password
          passwd = cipher.decrypt(passwd);
          
          // The password stays empty when decryption yields null or no bytes, and also when UTF-8
          // decoding fails, since that error is only traced.
          String password = "";
          if (passwd != null && passwd.length>0) {
              // Correctly handle encoding exception and log a trace message
              try {
                  password = new String (passwd, "utf-8");
              } catch (UnsupportedEncodingException uex) {
                  Trace.error(uex);
              }  
          }
          // A fixed password is still wrapped as a WildcardedString, so getConnection can call
          // substitute on both kinds of password in the same way.
          this.passwordWild = new WildcardedString(password);
        }
        
        // The JDBC driver class
        String url = entity.getStringValue("url");
        this.productName = getProductName(url);
        
        Trace.debug("[" + this.databaseConnectionName + "] The DbDriver productName from the URL is " + productName);
        // getJDBCDriver throws an Error, not an SQLException, when the product name has no
        // configured driver.
        this.jdbcDriver = DbUtility.getJDBCDriver(productName);
        
        // These pool sizes and timings become the defaults for every per-user pool that the data
        // source creates.
        int maxActive  = entity.getIntegerValue("maxActive");
        int maxIdle  = entity.getIntegerValue("maxIdle");
        int maxWait  = entity.getIntegerValue("maxWait");
        int timeBtwnEviction  = entity.getIntegerValue("timeBetweenEvictionRunsMillis");
        int dbNumTestEviction = entity.getIntegerValue("numTestsPerEvictionRun"); 
        int minIdleTimeToLive  = entity.getIntegerValue("minEvictableIdleTimeMillis"); 
        boolean setPoolPreparedStatements = entity.getBooleanValue("setPoolPreparedStatements"); 
        
        PerUserPoolDataSource ds = new PerUserPoolDataSource();
 
        // use the same parameters for all users
        ds.setDefaultMaxActive(maxActive);
        ds.setDefaultMaxIdle(maxIdle);
        ds.setDefaultMaxWait(maxWait);
        
        // configure how the pool is checked to boot out dead connections
        ds.setTimeBetweenEvictionRunsMillis(timeBtwnEviction);
        ds.setNumTestsPerEvictionRun(dbNumTestEviction);
        ds.setMinEvictableIdleTimeMillis(minIdleTimeToLive*60*30);  
        
        // create cpds
        DriverAdapterCPDS cpds = new DriverAdapterCPDS();
        cpds.setUrl(url);
        cpds.setPoolPreparedStatements(setPoolPreparedStatements);
        // No username or password is set here; they are supplied per connection request
        try{
        	// Throwable is caught so that class-loading errors for a missing driver also reach the
        	// caller as an SQLException.
        	cpds.setDriver(this.jdbcDriver); // setup the driver's classname
        }catch(Throwable t){
        	Trace.error(t);
        	throw new SQLException("Cannot load JDBC driver: " + this.jdbcDriver, t);
        }
        Trace.debug("[" + this.databaseConnectionName + "] DB Connection successfully loaded: " + this.jdbcDriver);
        
        // join them together
        ds.setConnectionPoolDataSource(cpds);
         
        // Queries	
        // make validation query product agnostic
        ds.setValidationQuery(DbUtility.getConnValidationQuery(productName));
        
        // always validate connection before using them
        ds.setTestOnBorrow(true);

        // The field is assigned only after configuration completes, and getConnection depends on
        // it being set.
        dataSource = ds;
    }
    
    @Override
    public Connection getConnection (Message m) throws SQLException {
      Connection c;
      try {
        
        // substitute throws MissingPropertyException when the message lacks a property that the
        // template references, which is caught below.
        String username = this.usernameWild.substitute(m);
        String password = this.passwordWild.substitute(m);
        
        if (Trace.isDebugEnabled()) {
          Trace.debug("["+this.databaseConnectionName+"]: Getting DB connection for user [" + username + "]");
        }
        int numActive = this.dataSource.getNumActive(username, password);
        // PerUserPoolDataSource keeps a separate pool for each username, so different credentials
        // from different messages never share pooled connections.
        c = this.dataSource.getConnection(username, password);
        numActive = this.dataSource.getNumActive(username, password);
      } catch (MissingPropertyException e) {
        Trace.error(e);
        // Only the trace keeps the missing property's details, because the new SQLException
        // carries no cause.
        throw new SQLException("Cannot get a database connection as wildcard property is missing");
      }
      return c;
  }
  
}

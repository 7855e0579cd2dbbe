/*
 * Builds a per-user connection pool from a stored connection entity and hands out connections
 * whose database credentials are worked out for each message. The constructor reads the username
 * template, the password, the URL and the pool limits from the entity. The password is either a
 * wildcard template or encrypted bytes that the cipher decrypts. It uses the product name derived
 * from the URL to pick the driver class and the validation query. It then puts a DBCP
 * DriverAdapterCPDS behind a PerUserPoolDataSource. getConnection substitutes both templates
 * against the message, so each distinct username/password pair is served from its own DBCP
 * sub-pool.
 */
package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.PerUserPoolDataSource;

/**
 * 
 * This class wraps a per user database connection pooled datasource.
 * It will retrieve a connection based on the current username at runtime. 
 *
 */
public class DbConnectionPerUser extends DbConnection
{
	/**
	 * Username template, resolved against each message in getConnection, so different messages can
	 * reach the database as different users.
	 */
	private WildcardedString usernameWild;
	/**
	 * Password template; in the encrypted case it wraps the decrypted literal, so both password
	 * types go through the same substitute call.
	 */
	private WildcardedString passwordWild;
	/**
	 * DBCP pool keyed by username/password pair; each pair gets a sub-pool governed by the default
	 * limits set in the constructor.
	 */
	private PerUserPoolDataSource dataSource;
	
	public DbConnectionPerUser(Entity dataCache, PasswordCipher pcipher) throws GeneralSecurityException, SQLException, EntityStoreException
	{
		// The name of this entity
		databaseConnectionName = dataCache.getStringValue("name");
		Trace.debug("Setting up per user datasource for DB Connection: " + databaseConnectionName);
		
		usernameWild = new WildcardedString(dataCache.getStringValue("username"));
		
		// The password is either a wildcard or an encrypted value
		DbConnectionFactory.PasswordType passType = DbConnectionFactory.PasswordType.valueOf(dataCache.getStringValue("passwordType"));
		// valueOf throws IllegalArgumentException for a stored passwordType that is not a constant
		// of the enum.
		if (passType == DbConnectionFactory.PasswordType.wildcard)
		{
			passwordWild = new WildcardedString(dataCache.getStringValue("wildcardPassword"));
		}
		else
		{
			byte[] passwd = dataCache.getBinaryValue("password");
			// A null or empty decryption result leaves the password as the empty string set below.
			passwd = pcipher.decrypt(passwd);
			
			String password = "";
			if (passwd != null && passwd.length > 0)
			{
				password = new String(passwd);
			}

			passwordWild = new WildcardedString(password);
		}
		
		// URL
		String url = dataCache.getStringValue("url");
		// The product name derived from the URL drives both the driver class lookup and the
		// validation query lookup.
		productName = getProductName(url);
		Trace.debug("[" + databaseConnectionName + "] The DbDriver productName from the URL is "+productName);
		
		// getJDBCDriver throws an Error, not an SQLException, when the product has no configured
		// driver.
		jdbcDriver = DbUtility.getJDBCDriver(productName);

		// Pool settings
		int maxActive = dataCache.getIntegerValue("maxActive");
		int maxIdle = dataCache.getIntegerValue("maxIdle");
		int maxWait = dataCache.getIntegerValue("maxWait");
		int timeBetweenEvictionRunsMillis = dataCache.getIntegerValue("timeBetweenEvictionRunsMillis");
		int numTestsPerEvictionRun = dataCache.getIntegerValue("numTestsPerEvictionRun");
		int minEvictableIdleTimeMillis =  dataCache.getIntegerValue("minEvictableIdleTimeMillis");
		boolean setPoolPreparedStatements = dataCache.getBooleanValue("setPoolPreparedStatements");

		// The per user datasource sits in front of a connection pool
		PerUserPoolDataSource ds = new PerUserPoolDataSource();
		// The Default* limits apply to each per-user sub-pool separately, not to one total across
		// users.
		ds.setDefaultMaxActive(maxActive);
		ds.setDefaultMaxIdle(maxIdle);
		ds.setDefaultMaxWait(maxWait);
		ds.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		ds.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
		ds.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis*60*30);
		
		// Setting up a standard jdbc connection pool
		DriverAdapterCPDS cpds = new DriverAdapterCPDS();
		cpds.setUrl(url);
		cpds.setPoolPreparedStatements(setPoolPreparedStatements);
		// Pass the jdbc Connection to the Pool. The pool returns connections from this driver 
		try
		{
			// setDriver loads the driver class by name; any failure is rethrown as an SQLException
			// that keeps the cause.
			cpds.setDriver(jdbcDriver);
		}
		catch(Throwable t)
		{
			// Something bad happened , we've already checked if the driver existed above.
			Trace.error(t);
			throw new SQLException("Cannot set JDBC driver " + jdbcDriver + " for DB Connection: " + databaseConnectionName, t);
		}
		Trace.debug("[" + databaseConnectionName + "] DB Connection successfully loaded: " + jdbcDriver);
    	
		ds.setConnectionPoolDataSource(cpds);
		ds.setValidationQuery(DbUtility.getConnValidationQuery(productName));
		// Each borrowed connection is checked with the product's validation query before it is
		// returned to the caller.
		ds.setTestOnBorrow(true);
    	
		dataSource = ds;
	}

	@Override
	public Connection getConnection(Message m) throws SQLException
	{
		try
		{
			// substitute throws MissingPropertyException when the message lacks a referenced
			// property; it is logged and replaced below by an SQLException without the cause.
			final String username = usernameWild.substitute(m);
			final String password = passwordWild.substitute(m);
			if (Trace.isDebugEnabled())
			{
				Trace.debug("[" + databaseConnectionName + "]: Getting DB connection for user [" + username + "]");
			}
			int numActive = dataSource.getNumActive(username, password);
			// The first request for a new username/password pair creates that pair's sub-pool.
			Connection c = dataSource.getConnection(username, password);
			numActive = dataSource.getNumActive(username, password);
			return c;
		}
		catch(MissingPropertyException e)
		{
			Trace.error(e);
			throw new SQLException("Cannot get a database connection as wildcard property is missing");
		}
	}
}

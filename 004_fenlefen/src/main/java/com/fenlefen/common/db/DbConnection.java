package com.fenlefen.common.db;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.timezone.TimezoneSpecifier;
import com.fenlefen.common.db.timezone.TimezoneSpecifierFactory;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.security.util.CryptoUtils;
import com.fenlefen.store.system.JDBCDrivers;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * This abstracts a Database specific dataSource. The class should provide a suitable connection on a  {@code getConnection} method. 
 * An implementation choice will decide whether this is a user specific connection or a single connection 
 */
public abstract class DbConnection {
	
    
    private final String jdbcDriver;
    private final String url;
    private final String productName;
    private final String databaseConnectionName;   
    private final Properties jdbcDrivers;
    private final TimezoneSpecifier timezoneSpecifier;
    
    // ---- Potentially user specific credentials for connecting to the DB
    
    private final Selector<String> userName;
    
    private final DbConnectionFactory.PasswordType passwordType;
    
    private final Selector<String> password;    
    
	/**
	 * The database implementation unique to some connection. The username and password may be user specific if a wildcard type is chosen
	 * @param e Entity The configuration for the datasource instance
	 * @param cipher The PasswordCipher to use
	 * @throws GeneralSecurityException Issues with ciphers, like any password encryption based issues
	 * @throws SQLException DB layer issues
	 * @throws EntityStoreException Entity Store issues 
	 */
	public DbConnection (Entity e,PasswordCipher cipher) throws GeneralSecurityException, SQLException, EntityStoreException {
		if (Trace.isDebugEnabled())
		    Trace.debug(TraceEntity.describeEntity(e));
		
		// Read first so that every trace message below can be tagged with the connection name.
		this.databaseConnectionName = e.getStringValue("name");
    	
		if (Trace.isDebugEnabled())
            Trace.debug("Setting up per user datasource for DB Connection: " + getDatabaseConnectionName());
    	
        // ---- mete out the generic stuff up front
        
        this.userName=new Selector<String>(e.getStringValue("username"),String.class);
        
        // Must be exactly "entered" or "wildcard"; any other value makes valueOf throw
        // IllegalArgumentException, and a missing value throws NullPointerException, so
        // construction fails.
        this.passwordType=DbConnectionFactory.PasswordType.valueOf(e.getStringValue("passwordType"));
        
        if (passwordType== DbConnectionFactory.PasswordType.wildcard){
        	// A wildcard password is kept as an unresolved expression and is substituted later,
        	// for example against each message.
        	this.password= new Selector<String>( e.getStringValue("wildcardPassword"),String.class);
        }
        else {
        	try {
        		// An entered password is decrypted once here, but is still wrapped in a Selector
        		// so callers can resolve both password types the same way through substitute.
        		this.password= new Selector<String>(CryptoUtils.decryptAsString(cipher, e.getBinaryValue("password")),String.class);
			} catch (UnsupportedEncodingException uex) {
				throw new IllegalArgumentException("Could not decrypt the password",uex); 
			}
        }
    	        

        // The URL is resolved once against an empty dictionary, so it cannot vary per message; the
        // product name and driver below are derived from this resolved value.
        this.url= new Selector<String>(e.getStringValue("url"),String.class).substitute(Dictionary.empty);
        if (Trace.isDebugEnabled())
        	Trace.debug("["+getDatabaseConnectionName()+"] The URL "+ getUrl());            		
        
        this.productName= DbUtility.getProductName(url);
        if (Trace.isDebugEnabled())
        	Trace.debug("["+getDatabaseConnectionName()+"] The DbDriver productName from the URL is "+ getProductName());

        this.jdbcDriver=DbUtility.getJDBCDriver(getProductName());
        
        this.jdbcDrivers= JDBCDrivers.getJdbcDrivers();
                           
        // Created last and handed this, so url, productName and jdbcDriver are already set; the
        // data source is not, since subclasses set it only after this constructor returns. A null
        // specifier means the connection is not timezone aware.
        this.timezoneSpecifier = e.getBooleanValue("timezoneAware")?TimezoneSpecifierFactory.createTimezoneSpecifier(this):null;
        if (Trace.isDebugEnabled())
        	Trace.debug("["+getDatabaseConnectionName()+"] TZ aware: "+ isTimezoneAware());       	

	}
	
	// ---- Other methods that an implementation would provide 


	public abstract void close() throws SQLException;
	
	/**
	 * Subclasses must have called setDataSource before this is used. When timezone aware, the
	 * timezone is applied to every connection handed out, including ones reused from a pool.
	 */
	public Connection getConnection()  throws SQLException {
		final Connection c = getDataSource().getConnection();
		if (isTimezoneAware()) {
			try {
				getTimezoneSpecifier().setTimezone(c);
			} catch (SQLException ex) {
				try {
					c.close();
				} catch (SQLException closeEx) {
					ex.addSuppressed(closeEx);
				}
				throw ex;
			}
		}
		return c;

	};
	
	/**
	 * A more abstract need for user specific datasources: These would need connections to be fetched based on the input
	 * @param m The Message holding the user specific username and password properties
	 * @throws SQLException Any db related exception
	 * @return A suitable connection to be used for the user specific username and password 
	 */
	public abstract Connection getConnection (Message m) throws SQLException;
	
	// ---- various getters and setters
	
	
	/**
	 * Keeps a reference to the underlying dataSource instance. Various other subclasses then may choose to implement the {@code getConnection} method to fetch connections
	 * from the underlying data source
	 * @param dataSource the underlying dataSource implementation
	 */
	protected void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	private DataSource dataSource;

	public String getUrl() {
		return url;
	}

	public Selector<String> getUserName() {
		return userName;
	}

	public Selector<String> getPassword() {
		return password;
	}

	

	public DbConnectionFactory.PasswordType getPasswordType() {
		return passwordType;
	}

	public String getProductName() {
		return productName;
	}

	public Properties getJdbcDrivers() {
		return jdbcDrivers;
	}

	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public String getDatabaseConnectionName() {
		return databaseConnectionName;
	}	
	/**
	 * Derived only from whether a specifier was created at construction; there is no separate
	 * flag.
	 */
	public boolean isTimezoneAware() {
		return timezoneSpecifier != null;
	}

	public TimezoneSpecifier getTimezoneSpecifier() {
		return timezoneSpecifier;
	}	
	
}

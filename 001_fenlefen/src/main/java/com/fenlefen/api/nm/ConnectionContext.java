package com.fenlefen.api.nm;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.fenlefen.jce.JCEProvider;
import com.fenlefen.jce.SSLTrustProfile;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Holds the details of the various connections that a client APIs make to the Node Manager. This
 * holds the base URL, username/password credentials for basic authentication, and other
 * configuration parameters such as timeouts, debugging, etc.
 * <p>
 * The static {@code create...} methods on NodeManagerClient
 * should be used to create the ConnectionContext. Once created, can then create as
 * many NodeManagerClient instances as you need that share this common configuration.
 *
 * The package private access allows only classes of this package to access
 * fields and methods.
 */
public class ConnectionContext {
    final String url;
    final String username;
    final String password;
    final Client client;
    final WebResource rootWebResource;
    LoggingFilter loggingFilter;  // non-null if client added the logging filter
    
    ConnectionContext(String _url, String _username, String _password) {
        this.url = _url;
        this.username = _username;
        this.password = _password;

        ClientConfig config = new DefaultClientConfig();
        config.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

        this.client = Client.create(config);
        rootWebResource = client.resource(url);
        rootWebResource.addFilter(new HTTPBasicAuthFilter(username, password));        
    }  
    
    public void setTrustStore(String trustStoreFilename, String trustStorePassword) throws GeneralSecurityException {
        SSLTrustProfile profile = new LaxTrustProfile(trustStoreFilename, trustStorePassword);
        setupSSL(profile);
    }

    protected void setupSSL(SSLTrustProfile trustProfile) throws GeneralSecurityException {
        SSLContext ctx = JCEProvider.getSSLContext(trustProfile);
        client.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(trustProfile.getHostnameVerifier(), ctx));
    }
    

    /**
     * Allows the consumer of this API to set debug mode. When the debug property is set to
     * true, the debug messages are printed to stdout.
     * 
     * @param debug debug mode
     */
    public void setDebug(boolean debug) {
        if (debug) {
            if (this.loggingFilter == null) {
                this.loggingFilter = new LoggingFilter(System.out);
                this.client.addFilter(loggingFilter);
            }
        } else {
            if (this.loggingFilter != null) {
                this.client.removeFilter(this.loggingFilter);
                this.loggingFilter = null;
            }
        }
    }
    
    public String getURL() {
        return this.url;
    }

    public void setReadTimeout(int interval) {
        this.client.setReadTimeout(interval);
    }

    public void setConnectTimeout(int interval) {
        this.client.setConnectTimeout(interval);
    }
    
}

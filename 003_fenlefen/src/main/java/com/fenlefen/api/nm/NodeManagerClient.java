/*
 * Base HTTP client for a remote node manager REST API, built on the Jersey 1.x client. Either
 * constructor creates a Jersey Client with JSON POJO mapping, roots a WebResource at the given URL
 * and attaches HTTP Basic authentication to that resource. The second constructor also installs an
 * SSL context built from a trust store. Subclasses build requests from rootWebResource and pass
 * failed responses to handleError, which turns them into NodeManagerAPIException. setDebug
 * switches a stdout logging filter on the shared client, along with the flag that logDebug checks.
 */
package com.fenlefen.api.nm;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;

import java.security.SecureRandom;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.core.MediaType;

public class NodeManagerClient {

	protected final Client client;

	protected final String url;

	protected String username;
	
	protected String password;	

	protected String trustStoreFilename;
	
	protected String trustStorePassword;
	
	/**
	 * Requests start from this resource, which carries the Basic authentication filter.
	 */
	protected final WebResource rootWebResource;

	/**
	 * Non-null only while debugging is on; it is kept so that setDebug(false) can remove the same
	 * instance it added.
	 */
	protected LoggingFilter loggingFilter;
	
	protected boolean debug;

    /**
     * Uses the JVM's default SSL settings; any setup failure is printed and rethrown as
     * NodeManagerAPIException.
     */
    public NodeManagerClient(String url, String username, String password, boolean debug) throws NodeManagerAPIException {
        this.url = url;
        this.username = username;
        this.password = password;
        // initialize debug flag
        setDebug(debug);
        try {
        	// Create the client config
            ClientConfig config = new DefaultClientConfig();
            // allow JSON entity representations
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            client = Client.create(config);
            rootWebResource = client.resource(url);
            // allow basic authentication with username and password
            rootWebResource.addFilter(new HTTPBasicAuthFilter(username, password));
            // This second call is the one that attaches the logging filter: during the first call
            // client was still unassigned, so only the flag and the filter object were set.
            setDebug(debug);
        } catch (Exception e) {
			e.printStackTrace();
			throw new NodeManagerAPIException("Failed to initialise client. Exception: " + e.getClass().getName() + ". Message: " + e.getMessage());
        }
    }

    
    /**
     * Same as the basic constructor, plus a hostname verifier and trust managers loaded from the
     * given trust store, both supplied by NodeManagerClientSocketFactory.
     */
    public NodeManagerClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug) throws NodeManagerAPIException {
        this.url = url;
        this.username = username;
        this.password = password;
        this.trustStoreFilename = trustStoreFilename;
        this.trustStorePassword = trustStorePassword;
        // initialize debug flag
        setDebug(debug);
        // Create a Secure Socket Factory to enable connections to NM over HTTPS
        HostnameVerifier verifier = NodeManagerClientSocketFactory.getHostnameVerifier();
        try {
	        TrustManager[] trustManagers = NodeManagerClientSocketFactory.getTrustManagers(trustStoreFilename, trustStorePassword);
			SSLContext ctx = SSLContext.getInstance("SSL");
		    // A null key manager array means the client presents no certificate of its own; a
		    // fresh SecureRandom seeds the context.
		    ctx.init(null, trustManagers, new SecureRandom());

            ClientConfig config = new DefaultClientConfig();
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            
            // Hook up our HTTPS config
            config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(verifier, ctx));
            
            client = Client.create(config);
         
            // This also replaces the JVM-wide default socket factory, so every HttpsURLConnection
            // created afterwards in the process uses these trust managers, not only this client's
            // connections.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            
            rootWebResource = client.resource(url);
            // allow basic authentication with username and password
            rootWebResource.addFilter(new HTTPBasicAuthFilter(username, password));
            setDebug(debug);
        } catch (Exception e) {
			e.printStackTrace();
			throw new NodeManagerAPIException("Failed to initialise client. Exception: " + e.getClass().getName() + ". Message: " + e.getMessage());
        }
    
    }
    
    public String getUrl() {
    	return url;
    }
	
	/**
	 * Enabling reuses any existing LoggingFilter and adds it to the client if one exists;
	 * disabling removes it and drops the reference, so the next enable creates a new one.
	 */
	public void setDebug(boolean debug) {
		if (debug) {
			this.debug = true;
			if (loggingFilter == null) {
				loggingFilter = new LoggingFilter(System.out);
			}
			if (client != null) {
				client.addFilter(loggingFilter);
			}
		} else {
			this.debug = false;
			if (loggingFilter != null) {
				if (client != null) {
					client.removeFilter(loggingFilter);
				}
				loggingFilter = null;
			}
		}
	}
	
    protected void logDebug(String msg) {
    	if (debug) {
    		System.out.println(msg);
    	}
    }
    
    /**
     * Always throws. The body is read as an ApiResponse only when the content type is
     * application/json; otherwise only the status and content type are reported. The response is
     * closed in both branches before throwing.
     */
    protected void handleError(ClientResponse response) throws NodeManagerAPIException {
		// The comparison uses the full media-type string, so a type carrying parameters such as a
		// charset goes to the non-JSON branch.
		if (response.getType() != null && response.getType().toString().equals(MediaType.APPLICATION_JSON_TYPE.toString())) {
			ApiResponse<?> apiResponse = response.getEntity(ApiResponse.class);
         	response.close();
			Collection<ApiError> errors = apiResponse.getErrors();
			// Only the first error in the collection is reported.
			ApiError error = errors.iterator().next();
			throw new NodeManagerAPIException(
					"Node Manager error: "
					+ error.getMessage()
					+ (error.getMessage().endsWith(".") ? " " : ". ")
					+ "\nHTTP status: " + response.getStatus() + ". "
					+ "\nError code: " + error.getCode() + ".");
		} else {
    		// not a JSON error response
         	response.close();
			throw new NodeManagerAPIException(
					"Node Manager error: \n"
							+ "HTTP status: " + response.getStatus() + ". "
							+ "\nContent-Type: " + response.getType() + ".");
        }
    	
    }

    /**
     * Sets the read timeout in milliseconds to use with
     * connections made with this client.
     * @param interval the read timeout interval in milliseconds
     */
    public void setReadTimeout(int interval) {
    	// Set on the shared Client, so it governs later requests made through this instance.
    	client.setReadTimeout(interval);
    }

    /**
     * Sets the connect timeout in milliseconds to use with
     * connections made with this client.
     * @param interval the connect timeout interval in milliseconds
     */
    public void setConnectTimeout(int interval) {
    	client.setConnectTimeout(interval);
    }
}

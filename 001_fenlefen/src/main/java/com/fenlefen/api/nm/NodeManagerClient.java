package com.fenlefen.api.nm;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.jce.SSLTrustProfile;

import java.security.GeneralSecurityException;
import java.util.Collection;

import javax.ws.rs.core.MediaType;

/**
 * The base class for client side implementations calling the Node Manager's REST API.
 * Common configuration gets shared between API calls by using the ConnectionContext class.
 * To create the ConnectionContext instance and configure, use a static method on this class.
 * For example:
 * <pre>
 * ConnectionContext cc = NodeManagerClient.createConnectionContext(url, username, password);
 * </pre>
 */
public abstract class NodeManagerClient {

    private ConnectionContext cc;
    protected boolean debug;


    /**
     * Helper method to create the ConnectionContext configured with common parameters
     * such as basic auth username and password, and the trust store used when validated
     * the TLS server certs of the Admin API URL. The returned ConnectionContext instance
     * can be used to create any number of API objects, so that common
     * configuration can be shared.
     *
     * @param url The URL to the Node Manager service
     * @param username Name of the user for basic authentication
     * @param password Password for the user identified by username
     * @param trustStoreFilename Path to the trust store containing TLS server certificates, or null
     * @param trustStorePassword Password to the trust store containing TLS server certificates, or null
     * @return the ConnectionContext to be used when instantiating API objects
     * @throws NodeManagerAPIException if an error occurs setting up the TLS server cert validation
     */
    public static ConnectionContext createConnectionContext(String url, String username, String password, String trustStoreFilename, String trustStorePassword) throws NodeManagerAPIException {
        

        ConnectionContext cc = new ConnectionContext(url, username, password);
        try {
            cc.setTrustStore(trustStoreFilename, trustStorePassword);
            return cc;
        } catch (GeneralSecurityException gse) {
            gse.printStackTrace();
            throw new NodeManagerAPIException("Problem initializing the client API: " + gse.getMessage());
        }
    }


    /**
     * Helper method with the same behavior as {@link #createConnectionContext(String, String, String, String, String) createConnectionContext},
     * but without specifying a TLS server cert trust store.
     */
    public static ConnectionContext createConnectionContext(String url, String username, String password) throws NodeManagerAPIException {
        return createConnectionContext(url, username, password, null, null);
    }

    /**
     * Helper method to create the ConnectionContext configured with an SSLTrustProfile.
     *
     * @param url The URL to the Node Manager service
     * @param username Name of the user for basic authentication
     * @param password Password for the user identified by username
     * @param trustProfile The trust profile used to validate TLS certificates
     * @return the ConnectionContext to be used when instantiating API objects
     * @throws NodeManagerAPIException if an error occurs setting up the TLS server cert validation
     */
    public static ConnectionContext createConnectionContext(String url, String username, String password, SSLTrustProfile trustProfile) throws NodeManagerAPIException {
        
        ConnectionContext cc = new ConnectionContext(url, username, password);
        try {
            cc.setupSSL(trustProfile);
            return cc;
        } catch (GeneralSecurityException gse) {
            gse.printStackTrace();
            throw new NodeManagerAPIException("Problem initializing the client API: " + gse.getMessage());
        }
    }


    protected NodeManagerClient(ConnectionContext cc) {
        this.cc = cc;
    }

    public String getUrl() {
        return this.cc.getURL();
    }
    
   /**
    * Allows the consumer of this API to set debug mode. When the debug property is set to
    * true, the debug messages are printed to stdout.
    * 
    * @param _debug debug mode
    */
    public void setDebug(boolean _debug) {
        this.debug = _debug;        
        cc.setDebug(_debug);
    }
    
    protected void logDebug(String msg) {
        if (this.debug) {
            System.out.println(msg);
        }
    }
    
    protected void handleError(ClientResponse response) throws NodeManagerAPIException {    
        if (response.getType() != null && response.getType().toString().equals(MediaType.APPLICATION_JSON_TYPE.toString())) {
            ApiResponse<?> apiResponse = (ApiResponse<?>) response.getEntity(ApiResponse.class);
            response.close();
            Collection<ApiError> errors = apiResponse.getErrors();
            ApiError error = errors.iterator().next();
            throw new NodeManagerAPIException("Node Manager error: " + error.getMessage() + (error.getMessage().endsWith(".") ? " " : ". ")
                    + "\nHTTP status: " + response.getStatus() + ". " + "\nError code: " + error.getCode() + ".");
        } else {
            response.close();
            throw new NodeManagerAPIException("Node Manager error: \nHTTP status: " + response.getStatus() + ". " + "\nContent-Type: " + response.getType() + ".");
        }
    }

    /**
     * Set the timeout in milliseconds used when reading a response.
     *
     * @param interval the read timeout in milliseconds
     */
    public void setReadTimeout(int interval) {
        cc.setReadTimeout(interval);
    }

    /**
     * Set the timeout in milliseconds until a connection is established.
     *
     * @param interval the timeout in milliseconds until a connection is established
     */
    public void setConnectTimeout(int interval) {
        cc.setConnectTimeout(interval);
    }


    /**
     * Returns the root web resource associated with the client instance.
     * All resources accessed through {@link NodeManagerClient#path(java.lang.String)} are
     * subresources of the root resource.
     * @return the root resource
     */
    protected final WebResource getRootWebResource() {
        return cc.rootWebResource;
    }

    /**
     * The path is appended as a sub-path component to the URI of the top
     * resource associated with client. The returned resource is therefore a
     * sub-resource of the top resource associated with the client
     * @return a sub-resource
     */
    protected WebResource path(String path) {
        return cc.rootWebResource.path(path);
    }
    

    /**
     * Get the web resource builder with the given content media type.
     *
     * @return the web resource builder
     */
    protected WebResource.Builder type(String mediaType) {
        return cc.rootWebResource.type(mediaType);    
    }

    /**
     * Get the web resource builder with the given accepted media types.
     *
     * @param mediaTypes the accepted media types
     * @return the web resource builder
     */
    protected WebResource.Builder accept(String... mediaTypes) {
        return cc.rootWebResource.accept(mediaTypes);
    }
}

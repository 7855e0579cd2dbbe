/*
 * Serves as the base class for Node Manager API clients, wrapping one ConnectionContext that
 * several clients may share. Static factories build that context and convert its security and URI
 * failures into NodeManagerAPIException. Subclasses then build requests with path or
 * getRootWebResource, and they can turn an error Response into a NodeManagerAPIException with
 * handleError. The debug and timeout setters pass straight through to the context.
 */
package com.fenlefen.api.nm;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.jce.SSLTrustProfile;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Collection;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class NodeManagerClient {
    private ConnectionContext cc;

    protected boolean debug;

    public static ConnectionContext createConnectionContext(final String url, final String username, final String password, final String trustStoreFilename, final String trustStorePassword)
            throws NodeManagerAPIException {
        try {
            return new ConnectionContext(url, username, password, trustStoreFilename, trustStorePassword);
        } catch (GeneralSecurityException|URISyntaxException exception) {
            exception.printStackTrace();
            // The stack trace is printed to standard error, and only the message is kept in the
            // NodeManagerAPIException.
            throw new NodeManagerAPIException("Problem initializing the client API: " + exception.getMessage());
        }
    }

    public static ConnectionContext createConnectionContext(final String url, final String username, final String password)
            throws NodeManagerAPIException {
        // A null trust store name and password give a LaxTrustProfile that checks against the
        // platform default trust store.
        return createConnectionContext(url, username, password, null, null);
    }

    public static ConnectionContext createConnectionContext(final String url, final String username, final String password, final SSLTrustProfile trustProfile)
            throws NodeManagerAPIException {
        try {
            return new ConnectionContext(url, username, password, trustProfile);
        } catch (GeneralSecurityException|URISyntaxException exception) {
            exception.printStackTrace();
            throw new NodeManagerAPIException("Problem initializing the client API: " + exception.getMessage());
        }
    }

    protected NodeManagerClient(ConnectionContext cc){
        this.cc = cc;
    }

    public String getUrl(){
        return cc.getURL();
    }

    /**
     * Enables or disables request/response logging to the standard out
     * @param debug - the debug mode to enable/disable
     */
    public void setDebug(boolean debug){
        // The local flag only gates logDebug; the context call switches Jersey request logging,
        // which every context shares.
        this.debug = debug;
        cc.setDebug(debug);
    }

    protected void logDebug(String msg) {
        if(debug)
            System.out.println(msg);
    }

    /**
     * This always throws. A body typed exactly "application/json" is read as an ApiResponse, and
     * only its first ApiError is reported. Any other type gives a message with just the status and
     * the type; this includes "application/json;charset=UTF-8", because the whole type string is
     * compared.
     */
    protected void handleError(Response response) throws NodeManagerAPIException {
        // See what the error was
        if(response.getMediaType() != null && response.getMediaType().toString().equals(MediaType.APPLICATION_JSON.toString())) {
            // Standard reported error...
            ApiResponse<?> apiResponse = response.readEntity(ApiResponse.class);
            response.close();
            Collection<ApiError> errors = apiResponse.getErrors();
            ApiError error = errors.iterator().next();
            // A period is added only when the message lacks one, so both "Disk full" and "Disk
            // full." become "Disk full. ".
            throw new NodeManagerAPIException("Node Manager error: " +
                    error.getMessage() + (error.getMessage().endsWith(".")?" ":". ") +
                    "\nHTTP status: " + response.getStatus()+". " +
                    "\nError code: " + error.getCode()+".");
        } else {
            response.close();
            throw new NodeManagerAPIException(
                    "Node Manager error: " +
                            "\nHTTP status: " + response.getStatus() + ". " +
                            "\nContent-Type: " + response.getMediaType() + ".");
        }
    }

    public void setReadTimeout(int interval) {
        cc.setReadTimeout(interval);
    }

    public void setConnectTimeout(int interval) {
        cc.setConnectTimeout(interval);
    }

    final protected WebTarget getRootWebResource() {
        return cc.rootWebResource;
    }

    /**
     * Appends to the base URL target; WebTarget.path returns a new target, so the shared root is
     * left unchanged.
     */
    protected WebTarget path(String path) {
        return cc.rootWebResource.path(path);
    }
}

package com.fenlefen.api.adminusers.client;

import com.sun.jersey.api.client.ClientResponse;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;

/**
 * 
 * Client for the adminusers/users endpoint of the node manager.
 *
 * 
 */
public class AdminUsersClient extends NodeManagerClient {
	
	/**
	 * Constructor for HTTPS with a truststore
	 * @param url
	 * @param username
	 * @param password
	 * @param trustStoreFilename
	 * @param trustStorePassword
	 * @param debug
	 * @throws NodeManagerAPIException
	 */
	public AdminUsersClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug) throws NodeManagerAPIException {
		super(url, username, password, trustStoreFilename, trustStorePassword, debug);
	}

	/**
	 * Constructor for HTTP
	 * @param url
	 * @param username
	 * @param password
	 * @param debug
	 * @throws NodeManagerAPIException
	 */
	public AdminUsersClient(String url, String username, String password, boolean debug) throws NodeManagerAPIException {
		super(url, username, password, debug);
	}
	
	/**
	 * Change the logged in user's own password
	 * 
	 * @param newPassword
	 * @throws NodeManagerAPIException
	 */
    public void resetOwnPassword(String newPassword) throws NodeManagerAPIException {
    	// Sends the new password as the raw PUT body to adminusers/users/password, signed in with
    	// the credentials this client was built with.
    	ClientResponse response = rootWebResource
    		.path("adminusers")
    		.path("users")
    		.path("password")
    		.type("application/json")
    		.accept("application/json")
    		.put(ClientResponse.class, newPassword);
    	// Only 204 No Content counts as success; every other status goes to handleError before the
    	// response is closed.
    	if (response.getStatus() != 204) handleError(response);
    	response.close();	
    }    

}

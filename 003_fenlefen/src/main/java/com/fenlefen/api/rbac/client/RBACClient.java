/*
 * Client for the node manager's RBAC permissions endpoint. It reuses the base class's
 * authenticated root resource, sends a JSON GET to rbac/permissions with caller-supplied query
 * parameters, and unwraps the ACLPermissions result from the ApiResponse envelope.
 */
package com.fenlefen.api.rbac.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.rbac.RBACService.ACLPermissions;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class RBACClient extends NodeManagerClient {
    
    public RBACClient(String url, String username, String password, String trustStoreFilename, String trustStorePassword, boolean debug) throws NodeManagerAPIException {
    	super(url, username, password, trustStoreFilename, trustStorePassword, debug);
    }

    public RBACClient(String url, String username, String password, boolean debug) throws NodeManagerAPIException {
    	super(url, username, password, debug);
    }

    /**
     * On the server this path reads the "role" query parameter, so params should map "role" to
     * role names. With no roles, the server answers for the caller's own principals. A null map
     * sends no parameters.
     */
    public ACLPermissions get(Map<String, List<String>> params) {
    	MultivaluedMap<String, String> jerseyParams = new StringKeyIgnoreCaseMultivaluedMap<String>();
    	if (params != null) {
    		jerseyParams.putAll(params);
    	}
    	ClientResponse response = rootWebResource
    			.path("rbac")
    			.path("permissions")
    			.queryParams(jerseyParams)
    			.accept(MediaType.APPLICATION_JSON)
    			.get(ClientResponse.class);
        ACLPermissions perms;
        // getEntity reads and deserializes the body; the finally block then releases the
        // connection even when deserialization throws.
        try {
            ApiResponse<ACLPermissions> permresp = response.getEntity(new GenericType<ApiResponse<ACLPermissions>>() {
            });
            perms = permresp.getResult();
        } finally {
            response.close();
        }
    	return perms;
    }

	
}

/*
 * Fetches role-based access permissions from a node manager over REST. getAllPermissions passes a
 * null filter to get, which builds the rbac/permissions target from root(), adds the query values,
 * asks for JSON and unwraps the result from the ApiResponse. A 401 or 403 status becomes a
 * NodeManagerAPIException before the body is read, and the response is closed on every path.
 */
package com.fenlefen.api.rbac.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.rbac.RBACService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RBACClient extends NodeManagerClient {

    public RBACClient(ConnectionContext cc) throws NodeManagerAPIException {
        super(cc);
    }
    
    /**
     * Obtain all configured permissions
     */
    public RBACService.ACLPermissions getAllPermissions() throws NodeManagerAPIException {
        // A null map skips the query-parameter loop, so every permission is returned unfiltered.
        return get(null);
    }

    private WebTarget root() {
        return super.path("rbac");
    }
    
    /**
     * Obtain a subset of the permissions, filtered by the given query parameters
     */
    public RBACService.ACLPermissions get(Map<String, List<String>> params) throws NodeManagerAPIException {
        WebTarget target = root().path("permissions");

        if (params != null) {
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                String key = entry.getKey();
                for (String s : entry.getValue()) {
                    // WebTarget is immutable and queryParam returns a new target, so the value
                    // must be reassigned; a key with values [a, b] yields key=a&key=b.
                    target = target.queryParam(key, s);
                }
            }
        }
        Response response = target.request().accept(MediaType.APPLICATION_JSON).get();
        try {
            if(response.getStatus()==401 || response.getStatus()==403) {
                throw new NodeManagerAPIException("The server on '"+getUrl()+"' returned a HTTP status of "+response.getStatus()+ (response.getStatus()==401?" Unauthorized":" Forbidden")+". Please verify credentials and try again.");
            }
            ApiResponse<RBACService.ACLPermissions> permresp = response.readEntity(new GenericType<ApiResponse<RBACService.ACLPermissions>>() {});
            RBACService.ACLPermissions perms = permresp.getResult();
            return perms;
        } finally {
            // Closing in finally frees the connection whether the entity was read or an exception
            // was thrown.
            response.close();
        }
    }
}

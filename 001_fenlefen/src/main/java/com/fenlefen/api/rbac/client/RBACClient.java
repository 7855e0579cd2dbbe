/*
 * Fetches RBAC ACL permissions from a node manager over HTTP using Jersey, on top of the
 * connection that NodeManagerClient sets up. getAllPermissions delegates to get with no filter.
 * get copies any query parameters and issues a JSON GET on rbac/permissions. A 401 or 403 status
 * becomes a NodeManagerAPIException; otherwise get unwraps the result from the ApiResponse
 * envelope. The response is closed on both the error path and the success path.
 */
package com.fenlefen.api.rbac.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.rbac.RBACService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/*
 * The client class for the RBAC public API.
 */
public class RBACClient extends NodeManagerClient {
    public RBACClient(ConnectionContext cc) throws NodeManagerAPIException {
        super(cc);
    }

    /**
     * Passing null skips the parameter copy, so the request carries no query string filters.
     */
    public RBACService.ACLPermissions getAllPermissions() throws NodeManagerAPIException {
        return get(null);
    }

    private WebResource root() {
        return super.path("rbac");
    }

    /*
     * client method for getting the RBAC ACL permissions objects as filtered from params
     */
    public RBACService.ACLPermissions get(Map<String, List<String>> params)
            throws NodeManagerAPIException {
        // Keys in this map are matched ignoring case.
        MultivaluedMap<String, String> jerseyParams = new StringKeyIgnoreCaseMultivaluedMap();
        if (params != null) {
            jerseyParams.putAll(params);
        }

        ClientResponse response =
                root().path("permissions")
                        .queryParams(jerseyParams)
                        .accept(new String[] {MediaType.APPLICATION_JSON})
                        .get(ClientResponse.class);
        // Only these two statuses become an exception here; any other status goes on to entity
        // parsing.
        if ((response.getStatus() == 401) || (response.getStatus() == 403)) {
            response.close();

            // The suffix is picked from the status, e.g. 403 yields "returned a HTTP status of 403
            // Forbidden. Please verify credentials and try again."
            throw new NodeManagerAPIException(
                    "The server on '"
                            + this.getUrl()
                            + "' returned a HTTP status of "
                            + response.getStatus()
                            + ((response.getStatus() == 401) ? " Unauthorized" : " Forbidden")
                            + ". Please verify credentials and try again.");
        }
        RBACService.ACLPermissions perms;
        try {
            // The anonymous GenericType subclass keeps the generic ApiResponse type, so the JSON
            // body can be read into it; the cast itself is unchecked.
            ApiResponse<RBACService.ACLPermissions> permresp =
                    (ApiResponse<RBACService.ACLPermissions>)
                            response.getEntity(new GenericType<ApiResponse<RBACService.ACLPermissions>>() {});
            perms = permresp.getResult();
        } finally {
            // Runs even when reading the entity throws, so the response is released either way.
            response.close();
        }

        return perms;
    }

}

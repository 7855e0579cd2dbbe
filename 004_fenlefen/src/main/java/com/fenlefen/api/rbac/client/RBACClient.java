/*
 * Fetches role permissions from a node manager's rbac/permissions endpoint through the JAX-RS
 * client inherited from NodeManagerClient. getAllPermissions calls get with no parameters. get
 * adds each map entry as repeated query parameters, rejects 401 and 403 with a
 * NodeManagerAPIException, and otherwise unwraps the ACLPermissions from the ApiResponse body.
 */
package com.fenlefen.api.rbac.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.rbac.RBACService.ACLPermissions;

import java.util.List;
import java.util.Map;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RBACClient extends NodeManagerClient
{
	public RBACClient(ConnectionContext cc) throws NodeManagerAPIException
	{
		super(cc);
	}
	
	public ACLPermissions getAllPermissions() throws NodeManagerAPIException
	{
		return get(null);
	}
	
	private WebTarget root()
	{
		return super.path("rbac");
	}
	
	/**
	 * Each key is repeated once per value: {"role": ["A", "B"]} gives ?role=A&role=B. The server
	 * binds only "role" on this path, and with no filter it returns the caller's own roles.
	 */
	public ACLPermissions get(Map<String, List<String>> params) throws NodeManagerAPIException
	{
		WebTarget target = root().path("permissions");
		if (params != null)
			for (Map.Entry<String, List<String>> entry : params.entrySet()) {
				String key = entry.getKey();
				for (String s : entry.getValue()) {
					target = target.queryParam(key, s);
				}
			}

		Response response = target.request().accept(MediaType.APPLICATION_JSON_TYPE).get(Response.class);
		if (response.getStatus() == 401 || response.getStatus() == 403)
		{
			response.close();
			throw new NodeManagerAPIException("The server on '"+getUrl()+"' returned a HTTP status of "+response.getStatus()+(response.getStatus() == 401?" Unauthorized":" Forbidden")+". Please verify credentials and try again.");
		}
		
		GenericType<ApiResponse<ACLPermissions>> gt=new GenericType<ApiResponse<ACLPermissions>>() {};
		ACLPermissions perms;
		// The response is closed in finally, so the connection is released even if reading the
		// entity throws.
		try
		{
			ApiResponse<ACLPermissions> permresp = response.readEntity(gt);
			perms = permresp.getResult();
		}
		finally
		{
			response.close();
		}
		return perms;
	}
}

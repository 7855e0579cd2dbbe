package com.fenlefen.api.rbac;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.circuit.rbac.RbacUtil;
import com.fenlefen.circuit.rbac.policy.RBACPolicy;
import com.fenlefen.circuit.rbac.policy.FenlefenPrincipal;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One instance serves all requests, so handlers keep no per-request state in fields.
 */
@Singleton
@Path("/rbac")
@ApiOperation(value = "rbac")
public class RBACService {

	/**
	 * JSON body of /permissions/currentuser: the user name plus the union of permissions from all
	 * of that user's principals.
	 */
	@XmlRootElement
	@XmlType(propOrder = { "user", "permissions" })
	public static class UserPermissions {
		@XmlElement
		public String user;
		@XmlElement
		public Set<String> permissions;
	}

	/**
	 * JSON body of /permissions/roles: maps each role or principal name to its ACL permissions.
	 */
	@XmlRootElement
	@XmlType(propOrder = { "roles" })
	public static class ACLPermissions {
		@XmlElement
		public Map<String, Set<String>> roles;
	}
	
	/**
	 * Returns null unless this node is the local admin Node Manager. Callers then answer 500 with
	 * error 102.
	 */
	private RBACPolicy getRBACPolicy() {
		if (!TopologyResource.getInstance().isLocalNodeManagerAdmin())
			return null;
		return RBACPolicy.getPolicy();
	}

	/**
	 * Returns any principal specific ACL permissions from the RBAC policy
	 * for the given list of roles (matched with Fenlefen Principals). 
	 * @param roles zero or more role names to match in the policy configuration 
	 * @param headers http headers that may contain Authorization header used to lookup the user principal name
	 * @return a list of permissions associated with the roles
	 */
	@Deprecated
	@GET
	@Path("/permissions")
	@Produces(MediaType.APPLICATION_JSON)
	public Response processPermissionsGet(@QueryParam("role") List<String> roles, @Context HttpHeaders headers) {
		// deprecated path, delegates to the roles permissions path
		return processRolesPermissionsGet(roles, headers);
	}

	/**
	 * Returns any principal specific ACL permissions from the RBAC policy
	 * for the given list of roles (matched with Fenlefen Principals). 
	 * @param roles zero or more role names to match in the policy configuration 
	 * @param headers http headers that may contain Authorization header used to lookup the user principal name
	 * @return a list of permissions associated with the roles
	 */
	@GET
	@Path("/permissions/roles")
	@Produces(MediaType.APPLICATION_JSON)
	public Response processRolesPermissionsGet(@QueryParam("name") List<String> roles, @Context HttpHeaders headers) {
		RBACPolicy policy = getRBACPolicy();
		if (policy == null) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
					new ApiResponse<Object>(new ApiError(102,
							"Cannot access RBAC permissions policy configuration."))).build();
		}
		ACLPermissions mainPerms = new ACLPermissions();
		// Named roles are looked up as FenlefenPrincipal names. Without them, the caller's own
		// principals from the headers are used. A repeated name overwrites the earlier entry, and
		// a null permission set is stored as it is.
		if (roles != null && !roles.isEmpty()) {
			// roles specified
			mainPerms.roles = new HashMap<String, Set<String>>();
			for (String role : roles) {
				mainPerms.roles.put(role, policy.getACLPermissions(new FenlefenPrincipal(role)));
			}
		} else {
			// no roles specified
			mainPerms.roles = new HashMap<String, Set<String>>();
			for (Principal principal : RbacUtil.getPrincipals(headers)) {
				mainPerms.roles.put(principal.getName(), policy.getACLPermissions(principal));
			}
		}
		return Response.ok().entity(new ApiResponse<ACLPermissions>(mainPerms)).build();
	}
	
	@GET
	@Path("/permissions/currentuser")
	@Produces(MediaType.APPLICATION_JSON)
	public Response processUserPermissionsGet(@Context HttpHeaders headers) {
		RBACPolicy policy = getRBACPolicy();
		if (policy == null) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
					new ApiResponse<Object>(new ApiError(102,
							"Cannot access RBAC permissions policy configuration."))).build();
		}
		UserPermissions mainPerms = new UserPermissions();
		mainPerms.user = RbacUtil.getUserName(headers);
		// Checked before the principals are read, so a request without a user name gets error 102
		// rather than an empty permission set.
		if (mainPerms.user == null) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
					new ApiResponse<Object>(new ApiError(102,
							"No user name provided for authorization."))).build();
		}
		// Principals with no policy entry are skipped, and the Set removes permissions that appear
		// under several principals.
		mainPerms.permissions = new HashSet<String>();
		Set<String> perm = null;
		for (Principal principal : RbacUtil.getPrincipals(headers)) {
			perm = policy.getACLPermissions(principal);
			if (perm != null) {
				mainPerms.permissions.addAll(perm);
			}
		}
		return Response.ok().entity(new ApiResponse<UserPermissions>(mainPerms)).build();
	}
	
	/**
	 * Needs no RBAC policy, so it does not depend on this node being the admin Node Manager.
	 */
	@GET
	@Path("/currentuser")
	@Produces(MediaType.APPLICATION_JSON)
	public Response processCurrentUserGet(@Context HttpHeaders headers) {
		String username = RbacUtil.getUserName(headers);
		if (username == null) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
					new ApiResponse<Object>(new ApiError(102,
							"No user name provided for authorization."))).build();
		}
		return Response.ok().entity(new ApiResponse<Object>(username)).build();
	}

}

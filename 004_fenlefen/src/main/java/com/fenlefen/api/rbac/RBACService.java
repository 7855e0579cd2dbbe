/*
 * Serves a JAX-RS resource under /rbac that reports role permissions and the calling user, and
 * handles login and logout. Each permission query first fetches the RBAC policy through
 * getRBACPolicy, which yields null unless the local node is the node manager admin; in that case
 * it answers 500 with error 102. The user name and principals come from the request headers
 * through RbacUtil. Login and logout also take the server transaction out of the servlet request
 * attribute "dwe.servlet.loopback.message" to reach the session cookie, which then feeds the CSRF
 * token or the session removal.
 */
package com.fenlefen.api.rbac;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.HTTPExample;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.SampleJSONValue;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.rbac.RbacUtil;
import com.fenlefen.circuit.rbac.policy.RBACPolicy;
import com.fenlefen.circuit.rbac.policy.FenlefenPrincipal;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.common.apiserver.filter.CsrfUnprotected;
import com.fenlefen.common.util.CsrfUtil;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.trace.Trace;

import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

@Singleton
@API("Role Based Access Control")
@Path("/rbac")
@ApiOperation("rbac")
@Summary("Role based access control")
@Description("A service to query the roles and access controls available to users on the system.")
public class RBACService
{
	/**
	 * Response body of processUserPermissionsGet: the caller's name plus the merged permissions of
	 * all of that caller's principals.
	 */
	@Summary("A list of RBAC permissions available for the user")
	public static class UserPermissions implements java.io.Serializable
	{
		@Summary("The user's name")
		@SampleValue("admin")
		public String user;
		
		@Summary("Available ACL permissions")
		@SampleJSONValue("\"monitoring,traffic_monitor,logs\"")
		public Set<String> permissions;
	}
	
	/**
	 * Response body of the roles endpoints, keyed by role name. Because it is a map, a role named
	 * twice in the query appears only once.
	 */
	@Summary("A list of roles and ACL permissions available to the role")
	public static class ACLPermissions implements java.io.Serializable
	{
		@Summary("Map of available roles and available ACL permissions")
		public Map<String, Set<String>> roles;
	}

	/**
	 * Returns null on any node that is not the local node manager admin, so callers must treat
	 * null as "policy unavailable" rather than "no permissions".
	 */
	private RBACPolicy getRBACPolicy()
	{
		return TopologyResource.getInstance().isLocalNodeManagerAdmin() ? RBACPolicy.getPolicy() : null;
	}
	
	/**
	 * Kept only as an alias. It binds the query name "role" and passes the list straight to
	 * processRolesPermissionsGet, so ?role=X here behaves like ?name=X there.
	 */
	@Deprecated
	@Path("/permissions")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ResponseCodes
	({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR),
	})
	@Summary(value="Deprecated.")
	@Description(value="Deprecated - use [/permissions/roles](#RBACServiceprocessRolesPermissionsGet) instead")
	public Response processPermissionsGet(@QueryParam("role") List<String> roles, @Context HttpHeaders headers)
	{
		return processRolesPermissionsGet(roles, headers);
	}

	/**
	 * Builds the role-to-permissions map in one of two ways, depending on whether any name
	 * parameter was given; both ways look permissions up in the same policy.
	 */
	@Path("/permissions/roles")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Parameters
	({
		@Parameter(value="name", description="The role names to get", multiple=true)
	})
	@Returns(ACLPermissions.class)
	@ResponseCodes
	({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR),
	})
	@Summary(value="Returns a list of roles and permissions ACL available per role.")
	@Description(value=
			"If role __name__ are not supplied, all roles are returned.  "+
			"If role __name__ are supplied, ACL permissions are returned per requested role(s)."
	)
	@HTTPExample
	(
			query = "name=Policy%20Developer",
			value = Response.Status.OK,
			responseJSON = 
	    	"{" +
	    	    "\"result\":{" +
	    	      "\"roles\":{" +
	    	        "\"Policy Developer\":[" +
	    	          "\"mgmt\"," +
	    	          "\"adminusers_reset\"," +
	    	          "\"config\"," +
	    	          "\"deploy\"" +
	    	        "]" +
	    	      "}" +
	    	    "}" +
	    	"}"
	)
	public Response processRolesPermissionsGet(@QueryParam("name") List<String> roles, @Context HttpHeaders headers)
	{
		RBACPolicy policy = getRBACPolicy();
		if (null == policy)
			return Response.status(Status.INTERNAL_SERVER_ERROR)
				.entity(new ApiResponse<>(new ApiError(102, "Cannot access RBAC permissions policy configuration.")))
				.build();

		ACLPermissions perms = new ACLPermissions();

		// With no names, the roles are the caller's own principals from the request headers, so
		// two callers with different principals get different maps from the same URL.
		if (roles == null || roles.isEmpty())
		{
			perms.roles = new HashMap<>();
			for (Principal principal : RbacUtil.getPrincipals(headers))
				perms.roles.put(principal.getName(), policy.getACLPermissions(principal));
		}
		else
		{
			perms.roles = new HashMap<>();
			// Each requested name is wrapped in a FenlefenPrincipal and looked up directly,
			// whether or not the caller holds that role; the policy's result is stored as
			// returned.
			for (String role : roles)
				perms.roles.put(role, policy.getACLPermissions(new FenlefenPrincipal(role)));
		}
		
		return Response.ok().entity(new ApiResponse<>(perms)).build();
	}
	
	/**
	 * Fails with 500 when the policy is unavailable or when the headers carry no user name,
	 * checked in that order.
	 */
	@Path("/permissions/currentuser")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Summary("Returns the user permissions of the current user")
	@Description("Returns the user permissions of the current user")
	@Returns(UserPermissions.class)
	@ResponseCodes
	({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR),
	})
	@HTTPExample(value=Response.Status.OK, responseJSON="{\"result\":{\"user\":\"admin\",\"permissions\":[\"monitoring\",\"traffic_monitor\",\"adminusers_reset\",\"logs\",\"dashboard_modify\",\"events\",\"settings\",\"deploy\",\"ama\",\"kps\",\"mgmt\",\"adminusers\",\"emc\",\"mgmt_modify\",\"domain_audit\",\"config\",\"settings_modify\",\"dashboard\",\"adminusers_modify\",\"ama_modify\"]}}")
	public Response processUserPermissionsGet(@Context HttpHeaders headers)
	{
		RBACPolicy policy = getRBACPolicy();
		if (null == policy)
			return Response.status(Status.INTERNAL_SERVER_ERROR)
				.entity(new ApiResponse<>(new ApiError(102, "Cannot access RBAC permissions policy configuration.")))
				.build();
		
		UserPermissions perms = new UserPermissions();
		perms.user = RbacUtil.getUserName(headers);
		if (null == perms.user)
			return Response.status(Status.INTERNAL_SERVER_ERROR)
				.entity(new ApiResponse<>(new ApiError(102, "No user name provided for authorization.")))
				.build();
		
		// Union of the permission sets of every principal. The HashSet drops duplicates, so a
		// permission granted by two roles appears once, and principals for which the policy
		// returns null add nothing.
		perms.permissions = new HashSet<>();
		for (Principal principal : RbacUtil.getPrincipals(headers))
		{
			Set<String> perm = policy.getACLPermissions(principal);
			if (perm != null)
				perms.permissions.addAll(perm);
		}
		
		return Response.ok().entity(new ApiResponse<>(perms)).build();
	}

	/**
	 * Returns the user name and, when a non-blank session cookie is present, a CSRF-Token header
	 * derived from that cookie. Without the cookie the response still succeeds but carries no
	 * token.
	 */
	@Path("/currentuser")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Summary("Returns the name of the current user")
	@Returns(type="String")
	@ResponseCodes
	({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR),
	})
	@HTTPExample(value=Response.Status.OK, responseJSON="{\"result\":\"admin\"}")
	@CsrfUnprotected
	public Response processCurrentUserGet(@Context HttpServletRequest servletRequest, @Context HttpHeaders headers)
	{
		String username = RbacUtil.getUserName(headers);

		if (username == null)
		{
			return Response.status(Status.INTERNAL_SERVER_ERROR)
				.entity(new ApiResponse<>(new ApiError(102, "No user name provided for authorization.")))
				.build();
		}
		
		Response.ResponseBuilder response = Response.ok().entity(new ApiResponse<>(username));
		if (headers.getCookies().containsKey(SessionManager.userCookieName))
		{
			String sessionCookieValue = headers.getCookies().get(SessionManager.userCookieName).getValue();
			// For example, a cookie value "abc%3d%3d" becomes "abc==" before the token is created.
			// replaceAll matches only the lower-case "%3d".
			if (!StringUtils.isBlank(sessionCookieValue))
			{
				// Restore '=' characters that arrive encoded as "%3d" before creating the token.
				response.header(
					"CSRF-Token", 
					CsrfUtil.createCsrfToken(sessionCookieValue.replaceAll("%3d", "="))
				);
			}
		}
		
		return response.build();
		
	}
	
	
	
	/**
	 * Accepts a form-posted SAMLResponse but only checks that it is present. The returned name
	 * still comes from the request headers, as in processCurrentUserGet.
	 */
	@Path("/currentuser/sso/post")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Summary("Returns the name of the current user")
	@Returns(type="String")
	@ResponseCodes
	({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR),
	})
	@HTTPExample(value=Response.Status.OK, responseJSON="{\"result\":\"admin\"}")
	public Response processCurrentUserPost(
		@Context UriInfo uriInfo, 
		@Context HttpHeaders headers, 
		@FormParam("SAMLResponse") String SAMLResponse
	)
	{
		String username = RbacUtil.getUserName(headers);
		
		if (SAMLResponse == null) {
			return Response.status(Status.INTERNAL_SERVER_ERROR)
				.entity(new ApiResponse<>(new ApiError(102, "No SAMLResponse provided for authorization.")))
				.build();
		}
		
		return Response.ok().entity(new ApiResponse<>(username)).build();
	}

	
	
	
	/**
	 * Writes a success audit record (code 112) for the user named in the headers, then answers
	 * 204, adding a CSRF-Token header when a token can be made from the session cookie.
	 */
	@Path("/login")
	@POST
	@Summary("Login")
	@ResponseCodes
	({
		@ResponseCode(Response.Status.NO_CONTENT)
	})
	@CsrfUnprotected
	public Response login(
			@Context HttpServletRequest servletRequest,
			@Context UriInfo            uriInfo, 
			@Context HttpHeaders        headers,
			@FormParam("username") String username,
			@FormParam("password") String password)
	{
		String user = RbacUtil.getUserName(headers);
		HashMap<String, String> auditMeta = new HashMap<String, String>();
		auditMeta.put("userID", user);
		Audit.write("Admin user '"+user+"' connected", 112, user, "success", "", auditMeta);
		Response.ResponseBuilder response = Response.noContent();
		
		// The loopback message map, stored as a servlet request attribute, holds the
		// ServerTransaction under "http.client". Both are cast without checks, so the request must
		// arrive through that loopback path.
		@SuppressWarnings("unchecked")
		Map<String, Object> map = 
			(Map<String, Object>) servletRequest.getAttribute("dwe.servlet.loopback.message");
		ServerTransaction txn = (ServerTransaction) map.get("http.client");
		
		// The session cookie is taken from the transaction itself.
		String csrfToken = CsrfUtil.createCsrfToken(txn.getCookie(SessionManager.userCookieName));
		// The header is added only when createCsrfToken returns a value.
		if (csrfToken != null)
		{
			response.header("CSRF-Token", csrfToken);
		}
		return response.build();
	}
	
	/**
	 * Removes the session named by the cookie, audits the disconnect (code 127), then redirects
	 * with 301 to the server root carrying made-up user info.
	 */
	@Path("/logout")
	@GET
	@Summary("Logs out a user by returning a redirect with URL containing invalid credentials")
	@ResponseCodes
	({
		@ResponseCode(Response.Status.MOVED_PERMANENTLY)
	})
	public Response logout(@Context HttpServletRequest servletRequest, @Context UriInfo uriInfo, @Context HttpHeaders headers, @QueryParam("request.preventCache") String _preventCache)
	{
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) servletRequest.getAttribute("dwe.servlet.loopback.message");
		ServerTransaction txn = (ServerTransaction) map.get("http.client");
	    String cookievalue= txn.getCookie(SessionManager.userCookieName);
	    if (Trace.isDebugEnabled())
	    {
	    	if (cookievalue == null)
	    		Trace.debug("no session cookie found");
	    		Trace.debug("removing session " + cookievalue);
	    }
	    // The session is removed before the audit and the redirect, so the cookie no longer maps
	    // to a session by the time the client follows the redirect.
	    SessionManager.getInstance().remove(cookievalue);
	    
	    String user = RbacUtil.getUserName(headers);
		HashMap<String, String> auditMeta = new HashMap<String, String>();
		auditMeta.put("userID",user);
		Audit.write("Admin user '"+user+"' disconnected", 127, user, "success", "", auditMeta);

		// Redirect (301) to a URL that carries invalid credentials.
		URI location = uriInfo.getAbsolutePathBuilder().replacePath("/").userInfo("invaliduser:invalidpassword").build();
		// The location keeps the request's scheme, host and port, replaces the whole path with
		// "/", and sets the user info to the invalid credentials. The next request to the root
		// therefore carries credentials that match no user.
		return Response.status(Response.Status.MOVED_PERMANENTLY).location(location).build();
	}
}

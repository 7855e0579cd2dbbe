/*
 * Exposes REST endpoints under /rbac that report the caller's name and role permissions and record
 * login and logout in the audit log. Permission sets come from the RBACPolicy, which getRBACPolicy
 * hands out only on the local node manager admin; without it the permission endpoints answer 500
 * with error 102. The currentuser and login endpoints attach a CSRF token derived from the session
 * cookie. logout removes the session, audits the disconnect and redirects to the root with the
 * credentials invaliduser:invalidpassword.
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

import java.io.Serializable;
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
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

@Singleton
@API("Role Based Access Control")
@Path("/rbac")
@ApiOperation("rbac")
@Summary("Role based access control")
@Description("A service to query the roles and access controls available to users on the system.")
public class RBACService {
    /**
     * Serialized as the result of the currentuser permissions call; permissions is a set, so a
     * permission granted by several principals appears once.
     */
    @Summary("A list of RBAC permissions available for the user")
    public static class UserPermissions implements Serializable {
        @Summary("The user's name")
        @SampleValue("admin")
        public String user;

        @Summary("Available ACL permissions")
        @SampleJSONValue("\"monitoring,traffic_monitor,logs\"")
        public Set<String> permissions;
    }

    /**
     * Keyed by role or principal name, each value being that name's permission set exactly as the
     * policy returned it.
     */
    @Summary("A list of roles and ACL permissions available to the role")
    public static class ACLPermissions implements Serializable {
        @Summary("Map of available roles and available ACL permissions")
        public Map<String, Set<String>> roles;
    }

    /**
     * The policy is returned only when this node is the local node manager admin; callers treat
     * null as a 500 with error 102 rather than as an empty permission list.
     */
    private RBACPolicy getRBACPolicy() {
        if ( ! TopologyResource.getInstance().isLocalNodeManagerAdmin() ) {
            return null;
        }
        return RBACPolicy.getPolicy();
    }

    @Deprecated
    @Path("/permissions")
    @GET
    @Produces("application/json")
    @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @Summary("Deprecated.")
    @Description("Deprecated - use [/permissions/roles](#RBACServiceprocessRolesPermissionsGet) instead")
    public Response processPermissionsGet(@QueryParam("role") List<String> roles,
                                          @Context HttpHeaders headers) {
        // Forwards the role list unchanged, so the old path takes its names as ?role=... while the
        // new one reads ?name=...; /permissions?role=Operator becomes a lookup of Operator.
        return processRolesPermissionsGet(roles, headers);
    }

    @Path("/permissions/roles")
    @GET
    @Produces("application/json")
    @Parameters(
            @Parameter(value = "name", description = "The role names to get", multiple = true)
    )
    @Returns(ACLPermissions.class)
    @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @Summary("Returns a list of roles and permissions ACL available per role.")
    @Description("If role __name__ are not supplied, all roles are returned.  If role __name__ are supplied, ACL permissions are returned per requested role(s).")
    @HTTPExample(
            value = Response.Status.OK, query = "name=Policy%20Developer",
            responseJSON = "{\"result\":{\"roles\":{\"Policy Developer\":[\"mgmt\",\"adminusers_reset\",\"config\",\"deploy\"]}}}"
    )
    public Response processRolesPermissionsGet(@QueryParam("name") List<String> roles,
                                               @Context HttpHeaders headers) {
        RBACPolicy policy = getRBACPolicy();
        if (policy == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(new ApiError(102, "Cannot access RBAC permissions policy configuration."))).build();
        }
        ACLPermissions perms = new ACLPermissions();
        // Each named role is looked up as a FenlefenPrincipal. Its permission set is stored as
        // returned, with no null check, unlike the current-user call.
        if (roles != null && !roles.isEmpty()) {
            // Duplicate names collapse into one HashMap key, so ?name=A&name=A yields a single
            // entry for A.
            perms.roles = new HashMap<>();
            for (String role : roles) {
                perms.roles.put(role, policy.getACLPermissions(new FenlefenPrincipal(role)));
            }
        } else {
            // With no names given, only the principals found in the request headers are listed,
            // each under its own name, not every role the policy holds.
            perms.roles = new HashMap<>();
            for (Principal principal : RbacUtil.getPrincipals(headers)) {
                perms.roles.put(principal.getName(), policy.getACLPermissions(principal));
            }
        }
        return Response.ok().entity(new ApiResponse(perms)).build();
    }

    @Path("/permissions/currentuser")
    @GET
    @Produces("application/json")
    @Summary("Returns the user permissions of the current user")
    @Description("Returns the user permissions of the current user")
    @Returns(UserPermissions.class)
    @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @HTTPExample(
            value = Response.Status.OK, 
            responseJSON = "{\"result\":{\"user\":\"admin\",\"permissions\":[\"monitoring\",\"traffic_monitor\",\"adminusers_reset\",\"logs\",\"dashboard_modify\",\"events\",\"settings\",\"deploy\",\"ama\",\"kps\",\"mgmt\",\"adminusers\",\"emc\",\"mgmt_modify\",\"domain_audit\",\"config\",\"settings_modify\",\"dashboard\",\"adminusers_modify\",\"ama_modify\"]}}")
    public Response processUserPermissionsGet(@Context HttpHeaders headers) {
        // The policy check runs before the user name check, so a node without the policy reports
        // the policy error even when no user name is present.
        RBACPolicy policy = getRBACPolicy();
        if (policy == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(new ApiError(102, "Cannot access RBAC permissions policy configuration."))).build();
        }
        UserPermissions perms = new UserPermissions();
        perms.user = RbacUtil.getUserName(headers);
        if (perms.user == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(new ApiError(102, "No user name provided for authorization."))).build();
        }
        // Permissions from every principal are merged into one set: principals granting {config,
        // deploy} and {deploy, logs} give {config, deploy, logs}; a principal whose set is null
        // adds nothing.
        perms.permissions = new HashSet<>();
        for (Principal principal : RbacUtil.getPrincipals(headers)) {
            Set<String> perm = policy.getACLPermissions(principal);
            if (perm != null) {
                perms.permissions.addAll(perm);
            }
        }
        return Response.ok().entity(new ApiResponse(perms)).build();
    }

    @Path("/currentuser")
    @GET
    @Produces("application/json")
    @Summary("Returns the name of the current user")
    @Returns(type = "String")
    @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @HTTPExample(value = Response.Status.OK, responseJSON = "{\"result\":\"admin\"}")
    @CsrfUnprotected
    public Response processCurrentUserGet(@Context HttpServletRequest servletRequest, @Context HttpHeaders headers) {
        // A missing user name fails before any cookie is examined, so no CSRF token is issued in
        // that case.
        String username = RbacUtil.getUserName(headers);
        if (username == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(new ApiError(102, "No user name provided for authorization."))).build();
        }

        final Response.ResponseBuilder response = Response.ok().entity(new ApiResponse(username));

        //if a session cookie is present, derive a CSRF token from it.
        if (headers.getCookies().containsKey(SessionManager.userCookieName)) {
            String sessionCookieValue = headers.getCookies().get(SessionManager.userCookieName).getValue();
            // A blank cookie value yields no token header; each lowercase "%3d" is turned back
            // into "=" before the token is derived, so a cookie value abc%3d%3d is used as abc==,
            // while an uppercase %3D is left as is.
            if (StringUtils.isNotBlank(sessionCookieValue)) {
                response.header("CSRF-Token",
                        CsrfUtil.createCsrfToken(sessionCookieValue.replaceAll("%3d", "=")));
            }
        }

        return response.build();
    }

    @Path("/currentuser/sso/post")
    @POST
    @Produces("application/json")
    @Summary("Returns the name of the current user")
    @Returns(type = "String")
    @ResponseCodes({@ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @HTTPExample(value = Response.Status.OK, responseJSON = "{\"result\":\"admin\"}")
    public Response processCurrentUserPost(@Context UriInfo uriInfo, @Context HttpHeaders headers, @FormParam("SAMLResponse") String samlResponse) {
        // Only the presence of the SAMLResponse form field is checked; its content is neither
        // parsed nor logged, and the returned name still comes from the headers.
        String username = RbacUtil.getUserName(headers);
        Trace.always(samlResponse == null ? "no SAMLResponse received" : "SAMLResponse received");
        if (samlResponse == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(new ApiError(102, "No SAMLResponse provided for authorization."))).build();
        }
        return Response.ok().entity(new ApiResponse(username)).build();
    }

    @Path("/login")
    @POST
    @Summary("Login")
    @ResponseCodes(@ResponseCode(Response.Status.NO_CONTENT))
    @CsrfUnprotected
    public Response login(@Context HttpServletRequest servletRequest,
                          @Context UriInfo uriInfo, @Context HttpHeaders headers,
                          @FormParam("username") String username,
                          @FormParam("password") String password) {
        // The name written to the audit log comes from the request headers; the username and
        // password form fields are not read in this method.
        String user = RbacUtil.getUserName(headers);

        HashMap<String, String> auditMeta = new HashMap<>();
        auditMeta.put("userID", user);
        Audit.write("Admin user '" + user + "' connected", 112, user, "success", "", auditMeta);

        Response.ResponseBuilder response = Response.noContent();

        //Generate and add csrf token to response
        ServerTransaction txn = (ServerTransaction) ((Map) servletRequest.getAttribute("dwe.servlet.loopback.message")).get("http.client");
        // The session cookie is read from the server transaction stored under "http.client" in the
        // servlet request's "dwe.servlet.loopback.message" attribute map, and the CSRF header is
        // added only when a token could be derived.
        String csrfToken = CsrfUtil.createCsrfToken(txn.getCookie(SessionManager.userCookieName));
        if (csrfToken != null) {
            response.header("CSRF-Token", csrfToken);
        }

        return response.build();
    }

    @Path("/logout")
    @GET
    @Summary("Logs out a user by returning a redirect with URL containing invalid credentials")
    @ResponseCodes(@ResponseCode(Response.Status.MOVED_PERMANENTLY))
    public Response logout(@Context HttpServletRequest servletRequest,
                           @Context UriInfo uriInfo, @Context HttpHeaders headers,
                           @QueryParam("request.preventCache") String preventCache) {
        // Uses the same transaction lookup as login; remove is called even when no cookie was
        // found, the debug trace noting that case.
        ServerTransaction txn = (ServerTransaction) ((Map) servletRequest.getAttribute("dwe.servlet.loopback.message")).get("http.client");
        String cookievalue = txn.getCookie(SessionManager.userCookieName);
        if (Trace.isDebugEnabled()) {
            if (cookievalue == null)
                Trace.debug("no session cookie found");
            Trace.debug("removing session " + cookievalue);
        }
        SessionManager.getInstance().remove(cookievalue);

        // The user is read from the headers after the session is removed, and the disconnect is
        // audited before the redirect is built.
        String user = RbacUtil.getUserName(headers);

        HashMap<String, String> auditMeta = new HashMap<>();
        auditMeta.put("userID", user);
        Audit.write("Admin user '" + user + "' disconnected", 127, user, "success", "", auditMeta);
        // The redirect keeps scheme, host and port but replaces the path with "/" and sets the
        // user info to invaliduser:invalidpassword; the absolute path builder carries no query, so
        // preventCache is dropped.
        URI location = uriInfo.getAbsolutePathBuilder().replacePath("/").userInfo("invaliduser:invalidpassword").build();
        return Response.status(Response.Status.MOVED_PERMANENTLY).location(location).build();
    }
}

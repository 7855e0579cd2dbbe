/*
 * Exposes JAX-RS endpoints under /rbac that report the caller's user name, the ACL permissions of
 * roles and the caller's combined permissions, and that write login and logout audit events. Every
 * permission lookup first calls getRBACPolicy, which yields a policy only when this node is the
 * local Node Manager admin; otherwise the endpoint answers 500. The caller's identity and
 * principals are read from the request headers through RbacUtil. Results are wrapped in
 * ApiResponse so the JSON body carries a result field, and the single shared instance keeps no
 * per-request state.
 */
package com.fenlefen.api.rbac;

import com.sun.jersey.spi.resource.Singleton;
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

import java.io.Serializable;
import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.ws.rs.core.UriInfo;

/**
 * A service to retrieve roles and permissions of the current user and associated permissions.
 */
@Singleton
@API("Rule Based Access Control")
@Path("/rbac")
@ApiOperation("rbac")
@Summary("Rule based access control")
@Description("A service to query the roles and access controls available to users on the system.")
public class RBACService {
    
    /**
     * Body of /permissions/currentuser. Its permissions field is the union across all of the
     * caller's principals, so a permission held through several roles appears once.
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
     * Body of /permissions/roles. Keys are role names, either the requested ones or the caller's
     * principals, each mapped to that role's permission set.
     */
    @Summary("A list of roles and ACL permissions available to the role")
    public static class ACLPermissions implements Serializable {
        @Summary("Map of available roles and available ACL permissions")
        public Map<String,Set<String>> roles;
    }
    
    /**
     * Returns null when this node is not the local Node Manager admin, so every caller must check
     * for null before any lookup and turn it into an error response.
     */
    private RBACPolicy getRBACPolicy() {
        if (!TopologyResource.getInstance().isLocalNodeManagerAdmin())
            return null;
        return RBACPolicy.getPolicy();
    }
    
    /**
     * Service to return the permissions available to a role
     * 
     * @param rolenames names of the roles to return permissions for
     * @return the response containing the permissions for each role in the request
     */
    @Deprecated
    @Path("/permissions")
    @GET
    @Produces(MediaType.APPLICATION_JSON) 
    @ResponseCodes({@ResponseCode(Response.Status.OK),@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @Summary("Deprecated.")
    @Description("Deprecated - use [/permissions/roles](#RBACServiceprocessRolesPermissionsGet) instead")
    public Response processPermissionsGet(@QueryParam("role") List<String> rolenames, @Context HttpHeaders headers) {
        // Delegates unchanged, except that the role names arrive through the role query parameter
        // instead of name.
        return processRolesPermissionsGet(rolenames, headers);
    }

    /**
     * Service to return the permissions available to a role
     * 
     * @param rolenames names of the roles to return permissions for
     * @return the response containing the permissions for each role in the request
     */
    @Path("/permissions/roles")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Parameters(
            @Parameter(value="name", description="The role names to get", multiple=true))
    @Returns(ACLPermissions.class)
    @ResponseCodes({@ResponseCode(Response.Status.OK),@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Summary("Returns a list of roles and permissions ACL available per role.")
	@Description("If role __name__ are not supplied, all roles are returned.  If role __name__ are supplied, ACL permissions are returned per requested role(s).")
    @HTTPExample(value=Response.Status.OK,
                         query="name=Policy%20Developer",
                         responseJSON="{\"result\":{\"roles\":{\"Policy Developer\":[\"mgmt\",\"adminusers_reset\",\"config\",\"deploy\"]}}}")
    public Response processRolesPermissionsGet(@QueryParam("name") List<String> rolenames, @Context HttpHeaders headers) {
        RBACPolicy policy = getRBACPolicy();
        
        if (policy == null) {
            // Code 102 is used for every failure in this service, so clients must read the message
            // to tell the causes apart.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity( new ApiResponse<Object>( new ApiError(102, "Cannot access RBAC permissions policy configuration.") ) ).build();
        }
        
        ACLPermissions perms = new ACLPermissions();
        // A missing or empty name list falls through to the caller's own principals rather than
        // listing every role.
        if (rolenames != null && !rolenames.isEmpty()) {
            perms.roles = new HashMap<String,Set<String>>();
            for (String role : rolenames) {
                // Each requested name is wrapped as a principal so the policy looks it up as a
                // role. A name repeated in the query keeps one map entry, e.g. name=A&name=A
                // yields only the key A.
                perms.roles.put(role, policy.getACLPermissions(new FenlefenPrincipal(role)));
            }
        }
        else { // just show roles for the current user
            perms.roles = new HashMap<String,Set<String>>();
            // Keyed by principal name, so if two principals share a name only the later one's
            // permissions remain.
            for (Principal principal : RbacUtil.getPrincipals(headers)){
                perms.roles.put(principal.getName(), policy.getACLPermissions(principal));
            }
        }
        // Both branches end here with 200; an empty principal list yields an empty roles map, not
        // an error.
        return Response.ok().entity( new ApiResponse<ACLPermissions>( perms ) ).build();
    }
    
    /**
     * Service to return the name and combined permissions of the current user
     * 
     * @return the response containing the user's name and permissions
     */
    @Path("/permissions/currentuser")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Returns the user permissions of the current user")
    @Description("Returns the user permissions of the current user")
    @Returns(UserPermissions.class)
    @ResponseCodes({@ResponseCode(Response.Status.OK),@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @HTTPExample(value=Response.Status.OK, responseJSON="{\"result\":{\"user\":\"admin\",\"permissions\":[\"monitoring\",\"traffic_monitor\",\"adminusers_reset\",\"logs\",\"dashboard_modify\",\"events\",\"settings\",\"deploy\",\"ama\",\"kps\",\"mgmt\",\"adminusers\",\"emc\",\"mgmt_modify\",\"domain_audit\",\"config\",\"settings_modify\",\"dashboard\",\"adminusers_modify\",\"ama_modify\"]}}")
    public Response processUserPermissionsGet(@Context HttpHeaders headers) {
        
        RBACPolicy policy = getRBACPolicy();
        if (policy == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity( new ApiResponse<Object>( new ApiError(102, "Cannot access RBAC permissions policy configuration.") ) ).build();
        }        

        UserPermissions perms = new UserPermissions();
        // The user name is checked after the policy, so a missing policy takes precedence over a
        // missing user; both give code 102.
        perms.user = RbacUtil.getUserName(headers);
        if (perms.user == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity( new ApiResponse<Object>( new ApiError(102, "No user name provided for authorization.") ) ).build();
        }
        
        perms.permissions = new HashSet<String>();
        // Null sets are skipped and the HashSet merges duplicates, e.g. principals with
        // {config,deploy} and {deploy,logs} give {config,deploy,logs}.
        for (Principal principal :  RbacUtil.getPrincipals(headers) ) {
            Set<String> perm = policy.getACLPermissions(principal);
            if (perm != null) {
                perms.permissions.addAll(perm);
            }
        }
        
        return Response.ok().entity( new ApiResponse<UserPermissions>( perms ) ).build();
    }
    
    /**
     * Service to return the user name of the current logged in user.
     * 
     * @return the response containing the user's name
     */
    @Path("/currentuser")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	@Summary("Returns the name of the current user")
    @Returns(type="String")
    @ResponseCodes({@ResponseCode(Response.Status.OK),@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
    @HTTPExample(value=Response.Status.OK,responseJSON="{\"result\":\"admin\"}")
    public Response processCurrentUserGet(@Context HttpHeaders headers) {
        // Needs no policy, so unlike the permission endpoints it answers on any node; only a
        // missing user name gives 500.
        String username = RbacUtil.getUserName(headers);
        if (username == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity( new ApiResponse<Object>( new ApiError(102, "No user name provided for authorization.") ) ).build();
        }
        
        return Response.ok().entity( new ApiResponse<String>( username ) ).build();
    }

    
    /**
     * Service for user login auditing
     * 
     * @param username Login username
     * @param password Login password
     * @return an OK response
     */
    @Path("/login")
    @POST
    @Summary("Login")
    @ResponseCodes({@ResponseCode(Response.Status.OK)})
    public Response login(@Context UriInfo uriInfo, @Context HttpHeaders headers, @FormParam("username") String username, @FormParam("password") String password) {
        // The audited user is read from the request headers, and the same name goes into both the
        // message text and the userID metadata. The response carries no body.
        String user=RbacUtil.getUserName(headers);
        HashMap<String,String> auditMeta = new HashMap<String,String>();
        auditMeta.put("userID",user);
        Audit.write("User '"+user+"' connected",107,auditMeta);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Writes a disconnect audit event in the same way as login, under its own event code, then
     * answers 301.
     */
    @Path("/logout")
    @GET
    @Summary("Logs out a user by returning a redirect with URL containing invalid credentials")
    @ResponseCodes(@ResponseCode(Response.Status.MOVED_PERMANENTLY))
    public Response logout(@Context UriInfo uriInfo, @Context HttpHeaders headers, @QueryParam("request.preventCache") String _preventCache) {
        String user=RbacUtil.getUserName(headers);
        HashMap<String,String> auditMeta = new HashMap<String,String>();
        auditMeta.put("userID",user);
        Audit.write("User '"+user+"' disconnected",108,auditMeta);
        // getAbsolutePathBuilder leaves out the query string, so preventCache is not carried over.
        // replacePath keeps the scheme, host and port and points at the server root, and the fixed
        // user-info part is added to that root URI.
        URI location = uriInfo.getAbsolutePathBuilder().replacePath("/").userInfo("invaliduser:invalidpassword").build(new Object[0]);
        return Response.status(Response.Status.MOVED_PERMANENTLY).location(location).build();
    }
}

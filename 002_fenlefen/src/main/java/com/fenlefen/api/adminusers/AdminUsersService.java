/*
 * Serves the /adminusers REST resource over one in-memory admin user store, held in a static
 * field. That store is loaded from AdminUserController when the class initialises, and reloadStore
 * replaces it later. Handlers that change users, roles or passwords take storeLock, check the
 * current store, change it in place, increment its version, and pass it to propagateStore. They
 * then write an audit record for success or failure. Most read handlers return clones taken under
 * the same lock, while getVersion and getAdminUserStoreResponse load a fresh store from the
 * controller. Password rules go through the shared passwordPolicy, and advisory banner requests go
 * to AdvisoryBannerController.
 */
package com.fenlefen.api.adminusers;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.adminusers.model.AdminUserRequest;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.adminusers.model.PasswordValidationRequest;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.HTTPExample;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.configuration.EmtDisabled;
import com.fenlefen.api.domain.controller.AdminUserController;
import com.fenlefen.api.domain.controller.AdvisoryBannerController;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.domain.rbac.AdminUser;
import com.fenlefen.domain.rbac.AdminUserRole;
import com.fenlefen.domain.rbac.AdminUserStoreDAO;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.domain.rbac.AdvisoryBanner;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.password.Assertions;
import com.fenlefen.security.password.PasswordPolicy;
import com.fenlefen.security.password.PasswordStatus;
import com.fenlefen.security.password.PasswordValidateRequest;
import com.fenlefen.security.util.SecureString;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * An API representing administrator accounts allowed to manage the FenlefenGateway domain
 */
@Path("/adminusers")
@Singleton
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("adminusers")
@API("Admin Users API")
@Summary("Admin User API methods allow clients to perform CRUD (Create, Read, Update and Delete) operations on admin users and their roles. ")
@Description("The Admin Users API is exposed by the Admin Node Manager. " + 
		     "Admin users are the users used to perform management operations on the domain. " + 
		     "RBAC is applied to all management requests in order to determine if the admin user is allowed to invoke the request. " +  
		     "This API is used to manage admin user accounts and RBAC roles for domain management services. " +
		     "This API will update the contents of the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file." +
		     "The mapping of roles to permissions is performed outside of this API in the VDISTDIR/conf/acl.json file.") 
public final class AdminUsersService {

	/**
	 * Lazily created instance for callers that use getInstance. The container may also build an
	 * instance through the injected constructor, but every piece of state here is static, so all
	 * instances share one store, lock and policy.
	 */
	private static AdminUsersService onlyInstance;

	/**
	 * Synchronized so that two threads calling this first at the same moment cannot each create
	 * their own instance.
	 */
	public static synchronized AdminUsersService getInstance() {
		if (onlyInstance == null) {
			onlyInstance = new AdminUsersService();
		}
		return onlyInstance;
	}
	
	/**
	 * One controller shared by all handlers for loading and propagating the store.
	 * updateAdminUserStore builds its own controller instead.
	 */
	private static AdminUserController adminUserController = new AdminUserController();
	
	/**
	 * The live store. Every read and write of this field in the class, apart from the static
	 * initializer, happens while holding storeLock.
	 */
	private static AdminUserStore adminUserStore;
	/**
	 * Guards both the swap of the adminUserStore reference in reloadStore and every in-place
	 * change to the store's users, roles, credentials and version.
	 */
	private static final Object storeLock = new Object();
	private static AdminUsersPasswordPolicy passwordPolicy;
	
	static {
		// When the controller finds no store, an empty one is created and given a product version.
		// postLoad runs on whichever store is used before any handler can see it.
		adminUserStore = adminUserController.loadStore();
		if(adminUserStore == null) {
			adminUserStore = new AdminUserStore();
			adminUserStore.setProductVersion("7.7.0");
		} 
		adminUserStore.postLoad();
		passwordPolicy = new AdminUsersPasswordPolicy();
	}
	
	/**
	 * Private constructor for the dependency injection container; it needs no setup because every
	 * field is static.
	 */
	@Inject
	private AdminUsersService() {		
	}
	
	/**
	 * A null load keeps the current store unchanged. postLoad runs before the new store is
	 * published, so no handler sees a store that has not been post-loaded.
	 */
	public void reloadStore() {
		synchronized(storeLock) {
			AdminUserStore loaded = adminUserController.loadStore();
			if(loaded != null) {
				loaded.postLoad();
				adminUserStore = loaded;
			}
		}
	}
	
	/**
	 * Cloning under the lock gives the caller a snapshot that no handler is changing during the
	 * copy, and later changes to the live store do not show through it.
	 */
	public AdminUserStore getAdminUserStore() {
		AdminUserStore result;
		synchronized(storeLock) {
			result = (AdminUserStore) adminUserStore.clone();
		}
		return result;
	}
	
	/**
	 * True only when both values match, for example version 5 with timestamp T against a store at
	 * version 5 and timestamp T. A store at version 5 with any other timestamp gives false.
	 */
	public boolean checkAdminUserStoreVersion(int version, long timestamp) {
		boolean result;
		synchronized(storeLock) {
			result = adminUserStore.getVersion() == version && adminUserStore.getTimestamp() == timestamp;
		}
		return result;
	}
	
	
	
	/* ------------------------------------ User ------------------------------------ */
	
	@Path("/users")
    @POST
    @EmtDisabled
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("modify")
	@Summary("Create an admin user.")
	@Description("Create an admin user. The password is sent in the clear in the request body, but this will be sent over SSL. The password is encrypted before being written to the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file.")
	@ResponseCodes({ 
		@ResponseCode(Response.Status.CREATED), 
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.CREATED, responseJSONFile="user.json")
	public Response createAdminUser(
			AdminUserRequest createAdminUserRequest,
			@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		
		// The body may carry no adminUser at all, so userName is derived null-safely for the audit
		// message before validation runs.
		AdminUser adminUser = createAdminUserRequest.getAdminUser();
		String requester = ApiUtil.getUsername(receivedHeaders);
		String userName = adminUser != null ? adminUser.getName() : null;
		
		// The audit message and metadata are built before any check, so every failure path below
		// can record the same message. With a missing user, the message contains the text null.
		String auditMsg = "Created new admin user '" + userName + "'";
		HashMap<String,String> auditMeta = new HashMap<String, String>();
		auditMeta.put("userID", userName);
		
		/* Validate the adminUser */
		if(adminUser == null || !adminUser.valid()) {
			// A null or invalid user is rejected with 400 before the lock is taken, so nothing in
			// the store is touched.
			ApiError error = new ValidationError("Invalid admin user data. Username can only contain: alphabetic characters, digits or underscore");
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1600, requester, "failure", error.getMessage(), auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}

		// WebApplicationExceptions raised inside are audited as failures and rethrown unchanged.
		// Any other exception is traced, audited and turned into a 500 with a ServerError body.
		try {
			synchronized(storeLock) {
				// The duplicate-name check runs inside the lock, so two concurrent creates with
				// the same name cannot both pass it before either one adds its user.
				if(adminUserStore.getAdminUserByName(userName) != null) {
					ApiError error = new ValidationError("User '" + userName + "' already exists");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
				}
					
				// Check password validity
				try(SecureString password = new SecureString(createAdminUserRequest.getPassword())){
					// The password is checked against the policy before the store changes. A
					// policy rejection therefore leaves no user without a password. No old
					// password exists on create, so null is passed for it.
					passwordPolicy.validatePassword(new PasswordValidateRequest(null, password.getChars(), userName));
				}
				
				
				/* Validate the roleIDs */
				// Nothing has been added when an unknown role ID stops the request.
				assertRolesExist(adminUser.getRoles(), "create");
				
				// The store generates the ID, which replaces any ID the client sent in the body.
				adminUser.setId(adminUserStore.generateID(AdminUserStoreDAO.EntityType.User));
				Trace.info("Adding user '" + adminUser.getName() + "' [" + adminUser.getId() + "] to admin user store");
				// The user is added first and its password stored second, both under the lock. A
				// failure between the two would leave the user in the in-memory store without a
				// stored password.
				adminUserStore.getAdminUsers().add(adminUser);
				
				// A second SecureString is built from the request string because the one used for
				// validation was closed when its try block ended.
				try (SecureString password = new SecureString(createAdminUserRequest.getPassword());){
					adminUserStore.storePassword(adminUser.getId(), password.getChars());
				}
				
				// The version is incremented before propagation, so the propagated store carries
				// the new version number.
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);
				
				Audit.write(auditMsg, 1600, requester, "success", "", auditMeta);
				
				// Returns 201 with a Location made from the request path plus the new user's ID,
				// and the user in the body.
				return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build()).entity(new ApiResponse(adminUser)).build();
			}
		} catch (WebApplicationException e) {
			Audit.write(auditMsg, 1600, requester, "failure", e.getMessage(), auditMeta);
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1600, requester, "failure", e.getMessage(), auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
	
	
	@Path("/users")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Summary("Get all admin users")
	@Description("Get all admin users")
	@ResponseCodes({ 
		@ResponseCode(Response.Status.OK), 
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public ApiResponse<Collection<AdminUser>>  getAllAdminUsers() {
		// Clones the whole store under the lock and returns the clone's user collection, so
		// callers cannot reach the live list.
		synchronized(storeLock) {
			return new ApiResponse<Collection<AdminUser>>(((AdminUserStore)adminUserStore.clone()).getAdminUsers());
		}
	}
	
	
	@Path("/users/{userID}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Summary("Get a particular admin user")
	@Description("Get a particular admin user")
	@Parameters({
		@Parameter(value="userID", dataType="string", required=true, description="The id of the admin user to retrieve"),
	})
	@ResponseCodes({ 
		@ResponseCode(Response.Status.OK), 
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public ApiResponse<AdminUser> getAdminUser(@PathParam("userID") String userID) {
		// A missing ID makes the helper throw a 404, so the clone below never runs with a null
		// user.
		synchronized(storeLock) {
			AdminUser user = adminUserStore.getAdminUser(userID);
			if(user == null) {
				throwAdminUserDoesNotExistException(userID);
			}
			return new ApiResponse<AdminUser>((AdminUser)user.clone());
		}
	}
	
	
	@Path("/users/{userID}")
    @PUT
    @EmtDisabled
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("modify")
	@Summary("Updates an admin user.")
	@Description("Update an admin user's roles, or password. It is possible to update the user roles without updating the password, (leave out the password in the request body). " +
				 "It is possible to update the user's password only, (leave out the adminUser in the request body). It is possible to update the user's roles and password at the same " +
				 "time. The id or name of a user cannot be updated." + 
				 "The password is sent in the clear in the request body, but this will be sent over SSL. The password is encrypted before being written to the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file.")
	@Parameters({
		@Parameter(value="userID", description="The admin user to be updated"),
	})
	@ResponseCodes({ 
		@ResponseCode(Response.Status.OK), 
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public Response updateAdminUser(
			@PathParam("userID") String userID,
			AdminUserRequest updateAdminUserRequest,
			@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		 
		/* Check to see if the request is updating only roles, only password, or both */
		AdminUser adminUser = updateAdminUserRequest.getAdminUser();
		// Built even when no password was sent. A null getChars marks a roles-only update. The
		// early 400 paths dispose of it by hand, and every later path disposes of it in the
		// finally block.
		SecureString secureStringNew = new SecureString(updateAdminUserRequest.getPassword());
		
		String requester = ApiUtil.getUsername(receivedHeaders);
		String userName =  adminUser != null ? adminUser.getName() : null;
		// The presence of a password picks both the message and the audit event. Without one the
		// message says roles and the event is 1601. With one it says password and the event is
		// 1602.
		String auditMsg = "Updated " + (secureStringNew.getChars() == null ? "roles" : "password") + " for admin user '" + userName + "'";
		int eventId = (secureStringNew.getChars() == null) ? 1601 : 1602;
		HashMap<String,String> auditMeta = new HashMap<String, String>();
		// The audit metadata carries the path's userID, not the name from the body, so it is set
		// even when the body has no adminUser.
		auditMeta.put("userID", userID);
		
		/* Validate the adminUser */
		if(adminUser != null) {
			if(!adminUser.valid()) {
				secureStringNew.dispose();

				ApiError error = new ValidationError("Invalid Admin User data");
				Trace.error(error.getMessage());
				Audit.write(auditMsg, eventId, requester, "failure", error.getMessage(), auditMeta);

				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
			}

			// The body's ID must match the path. For example, PUT /users/abc with a body ID of
			// null or xyz is rejected with 400 before the lock is taken.
			if(adminUser.getId() == null || !adminUser.getId().equals(userID)) {
				secureStringNew.dispose();

				ApiError error = new ValidationError("The updated Admin User does not have id '" + userID + "'");
				Trace.error(error.getMessage());
				Audit.write(auditMsg, eventId, requester, "failure", error.getMessage(), auditMeta);

				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
			}
		}

		try {
			synchronized(storeLock) {
				AdminUser existingAdminUser = adminUserStore.getAdminUser(userID);
				if(existingAdminUser == null) {
					// The helper throws a 404 here, so existingAdminUser is non-null from this
					// point on.
					throwAdminUserDoesNotExistException(userID);
				}
				// Names are fixed once created. A body naming a different user than the stored one
				// is rejected, even when the ID matches.
				if(adminUser != null && !existingAdminUser.getName().equals(adminUser.getName())) {
					ApiError error = new ValidationError("A user's name cannot be updated. Name in store is '" + existingAdminUser.getName() + "'.");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
				}

				boolean updated = false;
				// When the body has no adminUser, userName is null, so this is false and the
				// target's sessions are removed after a password change.
				boolean requesterSameAsUserName = requester.equals(userName);
				// The new password is checked against the policy for this user before anything is
				// changed. No old password is supplied, so this path does not need the current password.
				if(secureStringNew.getChars() != null) {
					// A policy rejection throws before any role or password change is made, so
					// nothing is partly applied.
					passwordPolicy.validatePassword(adminUserStore.buildPasswordValidateRequest(existingAdminUser, null, secureStringNew.getChars()));
				}
				// Role changes are considered only when a body user is present and the requester
				// is someone else. Otherwise adminUser becomes the stored user, so a user editing
				// their own record keeps their current roles.
				if(adminUser != null && !requesterSameAsUserName) {
					assertRolesExist(adminUser.getRoles(), "update");
					// Roles are compared by their names, looked up from the IDs. When the two
					// collections are equal, nothing is replaced and no roles audit is written.
					Collection<String> oldRoles = adminUserStore.getRoleNamesForIds(existingAdminUser.getRoles());
					Collection<String> newRoles = adminUserStore.getRoleNamesForIds(adminUser.getRoles());
					if(!oldRoles.equals(newRoles)) {
						Trace.info("Update roles for user '" + existingAdminUser.getName() + "' [" + existingAdminUser.getId() + "] in admin user store");
						// The stored object is swapped for the request object, which then becomes
						// the stored user, including any other fields the body carried.
						adminUserStore.getAdminUsers().remove(existingAdminUser);
						adminUserStore.getAdminUsers().add(adminUser);

						auditMsg = "Updated roles for admin user '" + userName + "'";
						String auditInfo = "User roles have been updated from " + oldRoles + " to " + newRoles;
						Audit.write(auditMsg, 1601, requester, "success", auditInfo, auditMeta);

						updated = true;
					}
				} 
				else {
					// Falling back to the stored user gives the response and its Location an
					// object with an ID on every path.
					adminUser = existingAdminUser;
				}
				
				if(secureStringNew.getChars() != null) {
					Trace.info("Update password for user '" + existingAdminUser.getName() + "' [" + existingAdminUser.getId() + "] in admin user store");
					
					auditMsg = "Updated password for admin user '" + existingAdminUser.getName() + "'";

					// The password is stored under the path's userID, which was shown above to
					// belong to an existing user.
					adminUserStore.storePassword(userID, secureStringNew.getChars());

					Audit.write(auditMsg, 1602, requester, "success", "User password updated", auditMeta);

					updated = true;
				}


				// The version is incremented and the store propagated only when roles or the
				// password actually changed. A request that changes nothing still gets 200 with no
				// write.
				if(updated) {
					adminUserStore.incrementVersion();
					adminUserController.propagateStore(adminUserStore, receivedHeaders);
					
					// When someone else changed this user, that user's sessions are dropped, keyed
					// on the authentication subject name. A user updating themself keeps their own
					// sessions.
					if(!requesterSameAsUserName) {
						SessionManager.getInstance().removeSessionBy("authentication.subject.id", existingAdminUser.getName());
					}
				}


				return Response.ok(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build()).entity(new ApiResponse(adminUser)).build();

			}
		} catch (WebApplicationException e) {
			Audit.write(auditMsg, eventId, requester, "failure", e.getMessage(), auditMeta);
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(auditMsg, eventId, requester, "failure", e.getMessage(), auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}finally {
			// Clears the new password's characters whatever the outcome, including on exceptions
			// rethrown above.
			secureStringNew.dispose();
		}
		
	}
	
	
	@Path("/users/password")
    @POST
    @EmtDisabled
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@ApiOperation("resetpassword")
	@Summary("Reset logged-in user password.")
	@Description("Modify the password of the authenticated user.")
	@Parameters({
		@Parameter(value="oldPassword", description="The user's old password"),
		@Parameter(value="newPassword", description="The user's new password")})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.FORBIDDEN),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
	public Response resetOwnPassword(@FormParam("oldPassword") String oldPassword, @FormParam("newPassword") String newPassword, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		// Both form fields are required. Missing either one gives 400 before anything is looked up
		// or audited.
		if ((oldPassword == null) || (newPassword == null)) {
			String errorMsg = "oldPassword or/and newPassword parameters missing";
			Trace.error(errorMsg);
			throw new BadRequestException(errorMsg);
		}
		
		// The caller can change only their own password, and the username comes from the request
		// headers rather than from the form.
		String callingUsername = ApiUtil.getUsername(receivedHeaders);
		if (callingUsername == null) {
			String errorMsg = "Unable to retrieve the username doing the API call";
			Trace.error(errorMsg);
			throw new BadRequestException(errorMsg);
		}

		String auditMsg = "Reset admin user'" + callingUsername + "' password";
		
		try {
			synchronized(storeLock) {
				try(SecureString secureStringOld = new SecureString(oldPassword); 
					SecureString secureStringNew = new SecureString(newPassword)) {
					// Used here only to build a credentials object from the caller's name and old
					// password. The check itself happens in validateUser.
					HttpBasicAuthN authn = new HttpBasicAuthN();
					// validateUser checks the old password against the stored credentials and
					// returns the matching user. It throws FenlefenAuthNException on failure.
					UsernameAuthN.UserCredentials usercredentials = authn.newUserCredentials(callingUsername, secureStringOld.getChars());
					AdminUser adminUser = adminUserStore.validateUser(usercredentials);
					
					// Check old password & new password validity
					passwordPolicy.validatePassword(adminUserStore.buildPasswordValidateRequest(adminUser, secureStringOld.getChars(), secureStringNew.getChars()));
	
					Trace.info("Update password for user '" + callingUsername + "' [" + adminUser.getId() + "] in admin user store");
	
					// The new password is stored, the version incremented and the store
					// propagated, all while the lock is still held, so no other change can
					// interleave.
					adminUserStore.storePassword(adminUser.getId(), secureStringNew.getChars());
					adminUserStore.incrementVersion();
					adminUserController.propagateStore(adminUserStore, receivedHeaders);
	
					Audit.write(auditMsg, 1602, callingUsername, "success", "");
				} catch (FenlefenAuthNException ex) {
					// FenlefenAuthNException is sorted by its message text. A message containing
					// "user does not exist" gives 404, and any other authentication failure gives
					// 403.
					if (ex.getMessage().toLowerCase().contains("user does not exist")) {
						// NotFoundException and ForbiddenException are WebApplicationExceptions,
						// so the outer catch audits them as failures and rethrows them with their
						// status kept.
						throw new NotFoundException(ex);
					} else {
						throw new ForbiddenException(ex);
					}
				} catch (GeneralSecurityException e) {
					// A GeneralSecurityException raised inside the try, such as one from the
					// password policy, becomes a 400.
					throw new BadRequestException(e);
				}
			}
		} catch (WebApplicationException e) {
			Trace.error(e);
			
			// This failure audit has no metadata map, unlike the per-user handlers, because the
			// target is the caller.
			Audit.write(auditMsg, 1602, callingUsername, "failure", e.getMessage());
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			
			Audit.write(auditMsg, 1602, callingUsername, "failure", e.getMessage());
			
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}
		
		// Reached only when no exception escaped, and returns 204 after the lock has been
		// released.
		return Response.noContent().build();
	}
	
	
	
	@Path("/users/{userID}")
    @DELETE
    @EmtDisabled
	@ApiOperation("modify")
	@Summary("Deletes an admin user.")
	@Description("Deletes an admin user.")
	@Parameters({
		@Parameter(value="userID", description="The admin user to be deleted"),
	})
	@ResponseCodes({ 
		@ResponseCode(Response.Status.NO_CONTENT), 
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	public Response deleteAdminUser(@PathParam("userID") String userID, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		String callingUsername = ApiUtil.getUsername(receivedHeaders);
		
		String auditMsg = "Deleted admin user '" + userID + "'";
		HashMap<String,String> auditMeta = new HashMap<String, String>();
		auditMeta.put("userID", userID);
		
		try {
			synchronized(storeLock) {
				AdminUser existingAdminUser = adminUserStore.getAdminUser(userID);
				String userName = existingAdminUser != null ? existingAdminUser.getName() : null;
				// The audit message is rebuilt with the stored name once it is known. For an
				// unknown ID it reads null, and that is what the 404 audit records.
				auditMsg = "Deleted admin user '" + userName + "'";

				if(existingAdminUser == null) {
					throwAdminUserDoesNotExistException(userID);
				}
				// A caller may not delete their own account. This is checked after existence, so
				// an unknown ID gives 404 rather than this 400.
				if(callingUsername.equals(userName)) {
					ApiError error = new ValidationError("Cannot delete self from admin user store");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
				}
				
				Trace.info("Delete user '" + userName + "' [" + userID + "] from admin user store");

				/* unlock groups for the given user */
				Trace.debug("Removing Group locks for user: "+userID);
				// Topology group locks held by the user are released before the user leaves the
				// store, while the name can still be resolved.
				TopologyResource.getInstance().unlockGroupsForUser(userName, receivedHeaders);
				adminUserStore.getAdminUsers().remove(existingAdminUser);
				// Sessions are keyed by user name and credentials by user ID, so both keys are
				// needed to remove every trace of the user.
				SessionManager.getInstance().removeSessionBy("authentication.subject.id",userName);
				adminUserStore.getAdminUserCredentials().remove(userID);
				// Removal of the user, sessions and credentials all happens before the version is
				// incremented and the store propagated, so the propagated copy is complete.
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);

				Audit.write(auditMsg, 1603, callingUsername, "success", "", auditMeta);

				return Response.noContent().build();
			}
		} catch (WebApplicationException e) {
			Audit.write(auditMsg, 1603, callingUsername, "failure", e.getMessage(), auditMeta);
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1603, callingUsername, "failure", e.getMessage(), auditMeta);
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
	
	
	/* ------------------------------------ Roles ------------------------------------ */


	@Path("/roles")
    @POST
    @EmtDisabled
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("modify")
	@Summary("Create an admin user role.")
	@Description("Create an admin user role.")
	@ResponseCodes({ 
		@ResponseCode(Response.Status.CREATED), 
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public Response createAdminUserRole(
			AdminUserRole adminUserRole,
			@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		
		String requester = ApiUtil.getUsername(receivedHeaders);
		// The role body is taken as-is; the role name is read null-safely only for the audit
		// message.
		String roleName = adminUserRole != null ? adminUserRole.getName() : null;

		String auditMsg = "Created new admin user role '" + roleName + "'";

		/* Validate the adminUserRole */
		if(!adminUserRole.valid()) {
			ApiError error = new ValidationError("Invalid role data");
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1601, requester, "failure", error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}

		try {
			synchronized(storeLock) {
				// Checked under the lock, so two concurrent creates with the same role name cannot
				// both succeed.
				if(adminUserStore.getAdminUserRoleByName(roleName) != null) {
					ApiError error = new ValidationError("Role '" + roleName + "' already exists");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
				}
				
				// The store generates the ID, which replaces any ID sent in the body.
				adminUserRole.setId(adminUserStore.generateID(AdminUserStoreDAO.EntityType.Role));
				Trace.info("Add role '" + roleName + "' [" + adminUserRole.getId() + "] to admin user store");
				adminUserStore.getAdminUserRoles().add(adminUserRole);
				
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);
				
				Audit.write(auditMsg, 1601, requester, "success", "");
				
				// Returns 201 with a Location made from the request path plus the new role ID.
				return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUserRole.getId()).build()).entity(new ApiResponse(adminUserRole)).build();
			}
		} catch (WebApplicationException e) {
			Audit.write(auditMsg, 1601, requester, "failure", e.getMessage());
			
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1601, requester, "failure", e.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
	
	
	@Path("/roles")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Summary("Get all admin user roles.")
	@Description("Get all admin user roles.")
	@ResponseCodes({ 
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public ApiResponse<Collection<AdminUserRole>>  getAllAdminUserRoles() {
		synchronized(storeLock) {
			// Clones the whole store under the lock and returns the clone's roles, so callers
			// cannot change the live collection.
			return new ApiResponse<Collection<AdminUserRole>>(((AdminUserStore)adminUserStore.clone()).getAdminUserRoles());
		}
	}
	
	
	@Path("/roles/{roleID}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Summary("Get a particular admin user role.")
	@Description("Get a particular admin user role.")
	@Parameters({
		@Parameter(value="roleID", description="The role to be returned"),
	})
	@ResponseCodes({ 
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public ApiResponse<AdminUserRole> getAdminUserRole(@PathParam("roleID") String roleID) {
		synchronized(storeLock) {
			// A missing role makes the helper throw a 404 before the clone below runs.
			AdminUserRole role = adminUserStore.getAdminUserRole(roleID);
			if(role == null) {
				throwAdminUserRoleDoesNotExistException(roleID);
			}
			return new ApiResponse<AdminUserRole>((AdminUserRole)role.clone());
		}
	}
	
	
	@Path("/roles/{roleID}")
    @DELETE
    @EmtDisabled
	@ApiOperation("modify")
	@Summary("Deletes a role.")
	@Description("Deletes a role.")
	@Parameters({
		@Parameter(value="roleID", description="The role to be deleted"),
	})
	@ResponseCodes({ 
		@ResponseCode(Response.Status.NO_CONTENT), 
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	public Response deleteAdminUserRole(@PathParam("roleID") String roleID, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		String requester = ApiUtil.getUsername(receivedHeaders);
		String auditMsg = "Deleted admin user role [" + roleID + "]";
		
		try {
			synchronized(storeLock) {
				AdminUserRole existingAdminUserRole = adminUserStore.getAdminUserRole(roleID);
				if(existingAdminUserRole == null) {
					throwAdminUserRoleDoesNotExistException(roleID);
				}
				
				// A role still assigned to any user cannot be deleted. The first user found
				// holding it is named in the 400, for example user bob [u2] holding role ops [r3].
				for(AdminUser user : adminUserStore.getAdminUsers()) {
					for(String roleId : user.getRoles()) {
						if(roleId.equals(existingAdminUserRole.getId())) {
							ApiError error = new ValidationError("Cannot delete role as user '" + user.getName() + "' [" + user.getId() + "] has role '" + existingAdminUserRole.getName() + "' [" + existingAdminUserRole.getId() + "]");
							Trace.error(error.getMessage());
							throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
						}
					}
				}

				String roleName = existingAdminUserRole.getName();
				// The audit message gains the role name once the role is known. A 404 is audited
				// with the ID-only message set earlier.
				auditMsg = "Deleted admin user role '" + roleName + "' [" + roleID + "]";
				Trace.info("Delete role '" + roleName + "' [" + roleID + "] from admin user store");
				adminUserStore.getAdminUserRoles().remove(existingAdminUserRole);
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);
				
				Audit.write(auditMsg, 1604, requester, "success", "");
				
				return Response.noContent().build();
			}
		} catch (WebApplicationException e) {
			Audit.write(auditMsg, 1604, requester, "failure", e.getMessage());

			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1604, requester, "failure", e.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
	
	
	/**
	 * Returns normally only in type; it throws a 404 on every call. Callers rely on this so that
	 * the code after their null check never sees a null.
	 */
	public void throwAdminUserDoesNotExistException(String userID) {
		ApiError error = new ValidationError("Admin User '" + userID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
	}
	
	
	/**
	 * Always throws a 404 with a JSON ApiError body, in the same way as the user helper above.
	 */
	public void throwAdminUserRoleDoesNotExistException(String roleID) {
		ApiError error = new ValidationError("Admin User Role '" + roleID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
	}

	/**
	 * Every role ID must already exist in the store. The first unknown ID stops the request with
	 * a 400 whose message names the verb ("create" or "update"). Callers hold storeLock.
	 */
	private static void assertRolesExist(Collection<String> roleIds, String verb) {
		// An empty collection passes with no error, so a user may be created or updated with no
		// roles.
		for(String roleId : roleIds) {
			if(adminUserStore.getAdminUserRole(roleId) == null) {
				ApiError error = new ValidationError("Cannot " + verb + " user as role '" + roleId + "' does not exist");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
			}
		}
	}

	@Path("/version")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Summary("Get the version of the admin user store")
	@Description("Get the admin users store")
	@ResponseCodes({ 
		@ResponseCode(Response.Status.OK), 
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUsersVersion.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="version.json")
	public ApiResponse<AdminUsersVersion> getVersion() {
		// Reads through the controller instead of the in-memory store and without storeLock, so it
		// reports whatever loadStore returns.
		AdminUserStore store = adminUserController.loadStore();
		
		return new ApiResponse<AdminUsersVersion>(store.getAdminUsersVersion());
	}
	
	
	/* ------------------------------------ Users & Roles ------------------------------------ */
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Summary("Get the admin users store")
	@Description("Get the admin users store")
	@ResponseCodes({ 
		@ResponseCode(Response.Status.OK), 
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=AdminUserStore.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="adminuserstore.json")
	public ApiResponse<AdminUserStore> getAdminUserStoreResponse(){
		// Like getVersion, this returns a freshly loaded store from the controller, not a clone of
		// the in-memory one.
		return new ApiResponse<AdminUserStore>(adminUserController.loadStore());
	}
	

	@PUT
	@EmtDisabled
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("modify")
	@Summary("Updates the Admin User Store on disk.")
	@Description("Updates the Admin User Store on disk. " +
				 "Used to replicate version across Node Managers")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
	@Returns(value=AdminUserStore.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="adminuserstore.json")
	public Response updateAdminUserStore(AdminUserStore adminUserStore, @DefaultValue("true") @QueryParam("propagateStore") boolean propagateStore, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) throws WebApplicationException {
		// The parameter hides the static field, so the incoming store is what gets propagated or
		// saved. reloadStore then loads from the controller and swaps the in-memory copy if that
		// load returns a store.
		AdminUserController auc = new AdminUserController();
		if(propagateStore) {
			auc.propagateStore(adminUserStore, receivedHeaders);
		}
		else {
			auc.saveStore(adminUserStore);
		}
		
		// Runs after the write, so later handlers in this class work on the replaced store rather
		// than the previous in-memory one.
		reloadStore();
		return Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<AdminUserStore>(adminUserStore)).build();
	}
	
	
	
	//----------------------strong password -------------------
	
	@Path("/strongpassword")
	@POST
	@EmtDisabled
	@Summary("Validates if the supplied password is strong enough according to the active password policy.")
	@Description("Validates if the supplied password is strong enough according to the active password policy.")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON) 
	@Returns(value = PasswordStatus.class)
	@HTTPExample(value = Response.Status.OK, requestJSONFile = "validation-request.json", responseJSONFile = "validation-response.json")
	@ResponseCodes({ @ResponseCode(Response.Status.OK), @ResponseCode(Response.Status.BAD_REQUEST), @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
    @ApiOperation("resetpassword")
	public ApiResponse<PasswordStatus> strongPassword(PasswordValidationRequest request, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) {
		// Filled in by the policy check and returned as the response body on both pass and fail.
		PasswordStatus status = new PasswordStatus();
		
		String username = ApiUtil.getUsername(receivedHeaders);
		String auditMsg = "Reset admin user '" + request.username + "' password";
		
		
		// Only the logged-in user may test a password for their own name. A missing caller or a
		// different body username gives 400.
		if(username != null && username.equals(request.username)){
			try (SecureString secureStringOld = new SecureString(request.oldPassword); 
					SecureString secureStringNew = new SecureString(request.newPassword)){
				
				// oldPassword is matching the actual user's password only if logged-in user name is matching the one given in the body request
				HttpBasicAuthN authn = new HttpBasicAuthN();
				UsernameAuthN.UserCredentials userCredentials = authn.newUserCredentials(request.username, secureStringOld.getChars());
				
				
				synchronized (storeLock) {
					// oldPassword is only compared to the value in the repository 
					AdminUser adminUser = adminUserStore.validateUser(userCredentials);
					
					// validate returns whether the new password passes and records the failed
					// rules in status. On a pass, the failed list is cleared after the optional
					// debug trace. On a failure, it is audited and the response is still 200
					// carrying the status.
					if (passwordPolicy.validate(adminUserStore.buildPasswordValidateRequest(adminUser, secureStringOld.getChars(), secureStringNew.getChars()), status)) {
						if (Trace.isDebugEnabled()) {
							status.trace(5);
						}
						status.getFailed().clear();
					} else {
						Audit.write(auditMsg, 1602, username, "failure", status.getFailed().toString());
					}
				}
				return new ApiResponse<PasswordStatus>(status);
			} catch (FenlefenAuthNException e) {
				// A wrong old password gives 400 here rather than the 403 used by
				// resetOwnPassword.
				ApiError error = new ValidationError("Failed to verify old password");
				Trace.debug(error.getMessage());

				Audit.write(auditMsg, 1602, username, "failure", error.getMessage());

				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
				
			} catch (ReflectiveOperationException e) {
				Audit.write(auditMsg, 1602, username, "failure", e.getMessage());
				Trace.error(e);
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<PasswordStatus>(status)).type(MediaType.APPLICATION_JSON).build());
			}
		}else{
			Trace.info("supplied username differs to the current user's username");

			ApiError error = new ValidationError("Supplied username differs to the current user's username");
			Audit.write(auditMsg, 1602, username, "failure", error.getMessage());
			
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
	
	
	//---------------------password policy---------------------------------
	
	@Path("/passwordpolicy")
	@PUT
	@EmtDisabled
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("passwordpolicy_modify")
	@Summary("Save password policy for admin users on disk")
	@Description("Save password policy for admin users on disk")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.FORBIDDEN),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
	@Parameters({
		@Parameter(value="PasswordPolicy", description="The Password Policy parameters to store", type=Parameter.Type.body, dataType="PasswordPolicy", required=true),
	})
	@Returns(value=Assertions.class)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public Response storePasswordPolicy(PasswordPolicy passwordPolicyStore, @DefaultValue("true") @QueryParam("propagateStore") boolean propagateStore, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders)  throws WebApplicationException {
		// Validation, saving and propagation of the policy are all left to the policy object,
		// which is given the shared controller to propagate with.
		return passwordPolicy.updatePasswordPolicy(passwordPolicyStore, propagateStore, uriInfo, receivedHeaders,adminUserController); 
	}
	

	@Path("/passwordpolicy")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Summary("Returns the current password policy for admin users.")
	@Description("Returns the current password policy for admin users.")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)})
	@Returns(value=PasswordPolicy.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public Response getPasswordPolicy(){
		return passwordPolicy.getPasswordPolicy();
	}
	
	
	@Path("/advisorybanner")
	@GET
	@ApiOperation("read")
	@Produces(MediaType.APPLICATION_JSON)
	@Returns(value=AdvisoryBanner.class,isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="advisorybanner.json")
	public Response getAdvisoryBannerDetails(){
		// A new controller per request, which reads the current banner settings for the response.
		AdvisoryBannerController aec = new AdvisoryBannerController();
		return Response.ok(new ApiResponse(aec.readEvents())).build();
	}
	
	@PUT
	@Path("/advisorybanner")
	@EmtDisabled
	@ApiOperation("advisorybanner_modify")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Returns(value=AdvisoryBanner.class,isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="advisorybanner.json")
	public Response updateAdvisoryBannerDetails(AdvisoryBanner advisoryEvent,@DefaultValue("true") @QueryParam("propagate") boolean propagate,@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders){
		// The message takes its prefix from the enabled flag, so it reads as enabled or disabled.
		// For example, true gives Advisory Banner 'enabled'.
		String auditMsg = "Advisory Banner '" + (advisoryEvent.isBannerEnabled() ? "en" : "dis") + "abled'";
		String userName = ApiUtil.getUsername(receivedHeaders);
		HashMap<String, String> auditMeta = new HashMap<String,String>();
		auditMeta.put("bannerText", advisoryEvent.getBannerText());
		
		Response result;
		// An invalid banner is answered with a 400 that is returned, not thrown, after a failure
		// audit. Nothing is saved or propagated in that case.
		if(advisoryEvent.valid()) {
			AdvisoryBannerController aec = new AdvisoryBannerController();
			// The propagate query flag, which defaults to true, chooses between propagating the
			// banner and saving it locally only.
			if(propagate) {
				aec.propagateEvents(advisoryEvent, receivedHeaders);
			} else {
				aec.saveEvents(advisoryEvent);
			}
			Audit.write(auditMsg, 1050, userName, "success", "", auditMeta);
			result = Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<AdvisoryBanner>(advisoryEvent)).build(); 
		} else {
			String errorMsg = "Advisory Banner configuration is incorrect";
			Audit.write(auditMsg, 1050, userName, "failure", errorMsg, auditMeta);
			result = Response.status(Response.Status.BAD_REQUEST)
					.type(MediaType.APPLICATION_JSON)
					.entity(new ApiResponse(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(), errorMsg))).build();
		}
		return result;
	}
	
}

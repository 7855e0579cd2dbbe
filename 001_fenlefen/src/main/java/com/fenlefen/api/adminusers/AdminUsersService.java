/*
 * Serves a REST API over one in-memory admin user store and one password policy, both held in
 * static fields that the static initializer fills from files before any request is handled. User
 * and role handlers enter adminUserStoreLock, check the request against the store, change it, bump
 * its version and hand the whole store to AdminUserController.propagateStore along with the
 * caller's headers. Password policy handlers take the write side of passwordPolicyLock, edit a
 * copy of the policy and pass it to savePasswordPolicy. That method writes passwordPolicy.xml,
 * swaps the static reference and forwards the policy to the remote admin node managers. Password
 * checks on user changes go through validatePassword, which takes the policy read lock while the
 * store monitor is already held.
 */
package com.fenlefen.api.adminusers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.spi.resource.Singleton;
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
import com.fenlefen.api.domain.controller.AdminUserController;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.common.Config;
import com.fenlefen.domain.rbac.AdminUser;
import com.fenlefen.domain.rbac.AdminUserCredentials;
import com.fenlefen.domain.rbac.AdminUserRole;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.password.Assertion;
import com.fenlefen.security.password.Assertions;
import com.fenlefen.security.password.PasswordPolicy;
import com.fenlefen.security.password.PasswordPolicyViews;
import com.fenlefen.security.password.PasswordStatus;
import com.fenlefen.security.password.PasswordValidateRequest;
import com.fenlefen.security.password.assertions.PasswordNotInHistory;
import com.fenlefen.security.password.assertions.RegularExpression;
import com.fenlefen.security.password.assertions.SpecialCharacters;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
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
import javax.xml.bind.JAXBException;

/**
 * REST resource for admin users, roles and the admin password policy. User and role state lives in
 * one shared AdminUserStore guarded by adminUserStoreLock, and the password policy is guarded by
 * passwordPolicyLock. Every change bumps a version and is sent on to the other Admin Node
 * Managers.
 */
@Path("/adminusers")
@Singleton
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation(value="adminusers")
@API(value="Admin Users API")
@Summary("Admin User API methods allow clients to perform CRUD (Create, Read, Update and Delete) operations on admin users and their roles. ")
@Description("The Admin Users API is exposed by the Admin Node Manager. Admin users are the users used to perform management operations on the domain. "+
		"RBAC is applied to all management requests in order to determine if the admin user is allowed to invoke the request. "+
		"This API is used to manage admin user accounts and RBAC roles for domain management services. "+
		"This API will update the contents of the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file."+
		"The mapping of roles to permissions is performed outside of this API in the VDISTDIR/conf/acl.json file.")
public class AdminUsersService {
	
	/**
	 * All user and role requests read and change this one instance while holding adminUserStoreLock.
	 * Readers get clones so the shared object never leaves this class.
	 */
	private static AdminUserStore      adminUserStore; // There should only be one of these, as it represents the underlying file.
	/**
	 * Monitor for every read and write of adminUserStore, including the reference swap in
	 * reloadStore. Handlers that also check passwords take the read side of passwordPolicyLock
	 * only after entering this monitor. The policy handlers in this class do not enter it
	 * themselves, so the two locks are always taken in the same order.
	 */
	private static final Object        adminUserStoreLock = new Object();
	/**
	 * Set by the constructor. getInstance returns null until the container has built the resource,
	 * and returns the most recent instance if more than one is built.
	 */
	private static AdminUsersService   onlyInstance;
	/**
	 * One controller shared by the static initializer, the static helpers and the handlers for
	 * loading, propagating and finding remote admin node managers. It is static so it can be used
	 * before any instance exists.
	 */
	private static AdminUserController adminUserController = new AdminUserController();

	static {
		// Runs once, when the class is loaded. When loadStore returns null, a fresh store stamped
		// with a product version is used instead, so adminUserStore is non-null from here on.
		adminUserStore = adminUserController.loadStore();
		if (adminUserStore == null) {
			adminUserStore = new AdminUserStore();
			adminUserStore.setProductVersion("7.4.0");
		}
		// postLoad runs on both the loaded store and the fresh one. reloadStore performs the same
		// step before it installs a store.
		adminUserStore.postLoad();
		
		// Assigns a field that is declared further down, which Java allows inside a static
		// initializer. loadPasswordPolicy does not return null, so passwordPolicy is set once
		// class initialization finishes.
		passwordPolicy = loadPasswordPolicy();
	}

	/**
	 * Assigned only in the static initializer, savePasswordPolicy and storePasswordPolicy. It must
	 * stay without an initializer, because an initializer here would run after the static block
	 * above and overwrite the policy loaded there.
	 */
	private static PasswordPolicy passwordPolicy;
	/**
	 * The readers (getPasswordPolicy, the two assertion GET handlers, strongPassword and
	 * validatePassword) share the read lock. Every handler that changes the policy holds the write
	 * lock from copying the policy until after propagation, so a reader sees either the old policy
	 * or the new one.
	 */
	private final static ReentrantReadWriteLock passwordPolicyLock = new ReentrantReadWriteLock();
	
	
	/**
	 * Raises the global AdminUserCredentials.PASSWORD_HISTORY_SIZE to the largest "count" found on
	 * any PasswordNotInHistory assertion, scanning every assertions list in the policy. It can
	 * only raise the value. With a size of 5, a count of "8" sets it to 8, and a later policy with
	 * count "3" leaves it at 8. An assertion whose count is missing or non-numeric is skipped.
	 */
	private static void passwordPolicyModified(PasswordPolicy policy) {
		for (Assertions assertions : policy.getAssertions()) {
			for (Assertion assertion : assertions.getAssertion()) {
				// Matches on the stored class name string, so only assertions that carry
				// PasswordNotInHistory's fully qualified name are counted.
				if (PasswordNotInHistory.class.getName().equals(assertion.getClassName())) {
					
					String   attr = assertion.getAttr("count");
					if (attr == null) continue;
					
					try {
						int historySize = Integer.parseInt(attr);
						// The comparison is strict, so an equal or smaller count leaves the shared
						// size untouched.
						if (historySize > AdminUserCredentials.PASSWORD_HISTORY_SIZE) {
							AdminUserCredentials.PASSWORD_HISTORY_SIZE = historySize;
						}
					} catch (NumberFormatException ex) {
						// A malformed count such as "ten" is ignored, and the load or save that
						// called this method is not failed.
						continue;
					}
				}
			}
		}
	}
	
	
	/**
	 * Reads conf/passwordPolicy.xml under the VDISTDIR directory and, on success, applies its
	 * history size through passwordPolicyModified. An absent file, a FileNotFoundException or a
	 * JAXB parse error each end with an empty default PasswordPolicy, so callers get a policy
	 * object in these cases rather than null.
	 */
	static PasswordPolicy loadPasswordPolicy() {
		File   f = new File(Config.getVDir("VDISTDIR"), "conf");
		File file = new File(f, "passwordPolicy.xml");
		if (file.exists()) {
			FileInputStream io = null;
			try {
				io = new FileInputStream(file);
				PasswordPolicy policy = PasswordPolicy.load(io);
				
				passwordPolicyModified(policy);
				return policy;
			} catch (FileNotFoundException | JAXBException e) {
				// Only the two caught exception types land here. The error is logged and control
				// falls through to the default policy at the end of the method.
				Trace.error(e);
			} finally {
				// The stream is closed in finally whether or not parsing succeeded. A failure to
				// close is only logged and does not change the returned policy.
				if (io != null) {
					try {
						io.close();
					} catch (IOException e) {
						Trace.error(e);
					}
				}
			}
		}
		
		// The default policy does not go through passwordPolicyModified, so the password history
		// size keeps its current value.
		return new PasswordPolicy();
	}
	
	
	/**
	 * Writes the policy to a fresh temp file under conf/tmp and then moves it over
	 * conf/passwordPolicy.xml, so the target is replaced only after the whole policy has been
	 * written out. If PasswordPolicy.save throws, the move is skipped and the existing file is
	 * left as it was. History size changes follow only after the move succeeds.
	 */
	private static void savePasswordPolicyToFile(PasswordPolicy policy) throws IOException, JAXBException {
		
		File   f = new File(Config.getVDir("VDISTDIR"), "conf");
		File   d = new File(f, "tmp");
		
		if (!d.exists()) {
			// The result of mkdir is not checked. If the directory still does not exist,
			// createTempFile below throws IOException and nothing is written.
			d.mkdir();
		}
		
		// createTempFile picks a unique name in d. Every caller of this method already holds the
		// policy write lock, so saves do not overlap.
		File file = File.createTempFile("passwordPolicy", "xml", d);
		FileOutputStream io = null;
		try {
			io = new FileOutputStream(file);
			// A JAXBException or IOException from save propagates once the finally block has
			// closed the stream, and the target file is not touched.
			PasswordPolicy.save(io, policy);
		} finally {
			if (io != null) {
				try {
					io.close();
				} catch (IOException e) {
					Trace.error(e);
				}
			}
		}
		// REPLACE_EXISTING lets the move succeed when passwordPolicy.xml already exists. Without
		// it, every save after the first would fail with FileAlreadyExistsException.
		Files.move(file.toPath(), new File(f, "passwordPolicy.xml").toPath(), 
				StandardCopyOption.REPLACE_EXISTING);
		// Runs after the move, so the history size follows only a policy that is in place.
		passwordPolicyModified(policy);
	}
	
	
	
	/**
	 * Returns the instance recorded by the constructor, giving static code a way to reach the
	 * resource object.
	 */
	public static AdminUsersService getInstance() {
		return onlyInstance;
	}
	
	
	/**
	 * Constructor. Singleton so can only be instantiated once per JVM.
	 */
	public AdminUsersService() { 
		// Records this object for getInstance. The @Singleton annotation on the class asks Jersey
		// to create a single instance.
		onlyInstance = this;
	}
	
	
	/**
	 * This method reloads the admin user store from the file system. This
	 * is required in the event that the store has been changed elsewhere.
	 */
	public static void reloadStore() {
		// Installs a fresh copy of the store from disk, but only when loadStore returns non-null.
		// Otherwise the in-memory store stays as it was. postLoad runs before the assignment, so
		// other threads, which must hold the same monitor, never see a store that has not been
		// post-processed.
		synchronized (adminUserStoreLock) {
			AdminUserStore loaded = adminUserController.loadStore();
			if (loaded != null) {
				loaded.postLoad();
				adminUserStore = loaded;
			}
		}
	}
	

	/**
	 * Gets the admin user store.
	 * @return the  admin user store.
	 */
	public static AdminUserStore getAdminUserStore() {
		// The clone is taken inside the monitor, so the caller gets a snapshot made while no
		// handler is changing the store.
		synchronized (adminUserStoreLock) {
			return (AdminUserStore)adminUserStore.clone();
		}
	}


	/**
	 * Gets the version of the in-use Admin User Store.
	 * @return the version of the Admin User Store.
	 */
	public static int getAdminUserStoreVersion() {
		synchronized (adminUserStoreLock) {
			// The version read here goes up by one with each incrementVersion call made by the
			// handlers in this class.
			return adminUserStore.getVersion();
		}
	}

	
	/*
	 * Code for Admin User Resource.
	 */
	@Path("/users")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="modify")
	@Summary("Create an admin user.")
	@Description("Create an admin user. The password is sent in the clear in the request body, but this will be sent over SSL. "+
			"The password is encrypted before being written to the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file.")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.CREATED),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.CREATED, responseJSONFile="user.json")
	public Response createAdminUser(AdminUserRequest                     createAdminUserRequest, 
		                            @Context          UriInfo            uriInfo,
		                            @Context          HttpHeaders        receivedHeaders) {

		// Checks that need only the request body run before the lock is taken. A missing or
		// invalid adminUser is therefore rejected with 400 without blocking other store requests.
		if ((createAdminUserRequest.getAdminUser() == null) || !createAdminUserRequest.getAdminUser().valid()) {
			ApiError error = new ValidationError("Invalid admin user data");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
		}
		
		try {
			// The name check, the ID generation and the insert all happen under adminUserStoreLock.
			// Two concurrent creates with the same name therefore cannot both succeed.
			synchronized (adminUserStoreLock) {
				// The lookup is by name. An existing user with the same name gives a 400, and
				// nothing further is checked.
				if (adminUserStore.getAdminUserByName(createAdminUserRequest.getAdminUser().getName()) != null) {
					ApiError error = new ValidationError("User '" + createAdminUserRequest.getAdminUser().getName() + "' already exists");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
				}
				
				{
					// Validates the new password against the policy, passing no old password and
					// the new user's name. A rejection throws GeneralSecurityException, and the
					// catch-all below turns it into a 500 whose message carries the failed
					// assertions. Because this runs before the role check, a bad password is
					// reported ahead of a missing role.
					validatePassword(new  PasswordValidateRequest(null, createAdminUserRequest.getPassword(), createAdminUserRequest.getAdminUser().getName()));
				}
				
				AdminUser adminUser = createAdminUserRequest.getAdminUser();
				
				// Any unknown role ID ends the request with 400 before the user receives an ID or
				// is added, so a failed create leaves the store unchanged.
				assertRolesExist(adminUser.getRoles(), "create");
		
				// The ID is generated while the monitor is held, so concurrent creates never call
				// generateID at the same time.
				adminUser.setId(adminUserStore.generateID(com.fenlefen.domain.rbac.AdminUserStoreDAO.EntityType.User));
				
				Trace.info("Adding user '" + adminUser.getName() + "' [" + adminUser.getId() + "] to admin user store");
				
				// The request's AdminUser object itself becomes the stored entry and is also the
				// response body. The password is stored only after the ID has been set, because
				// storePassword is keyed by that ID.
				adminUserStore.getAdminUsers().add(adminUser);
				adminUserStore.storePassword(adminUser.getId(), createAdminUserRequest.getPassword());
				
				// The version is bumped before propagation, so the store sent to the other node
				// managers carries the new number.
				adminUserStore.incrementVersion();
				
				// Propagation happens inside the monitor, so the store that is sent is exactly the
				// one just changed, with no other change in between.
				adminUserController.propagateStore(adminUserStore, receivedHeaders);

				HashMap<String, String> auditMeta = new HashMap<String, String>();
				auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
				// The audit entry records the acting user taken from the request headers, not the
				// user who was created.
				Audit.write("Created new admin user '" + adminUser.getName() + "'", 1600, auditMeta);

				// Returns 201 Created. Its Location is the request path plus the new ID, so a POST
				// to .../adminusers/users that yields ID "u1" gives .../adminusers/users/u1.
				return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build()).entity(new ApiResponse<AdminUser>(adminUser)).build();
			}
		} catch (WebApplicationException e) {
			// A WebApplicationException already carries its status (400 or 404) and passes through
			// unchanged. Any other exception, including a password rejection, becomes a 500 naming
			// the exception's class and message.
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
	
	@Path("/users")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Get all admin users")
	@Description("Get all admin users")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public ApiResponse<Collection<AdminUser>> getAllAdminUsers() {
		// The monitor is held only while the whole store is cloned. The users list taken from that
		// clone is serialized after the monitor is released.
		synchronized (adminUserStoreLock) {
			// We make a copy to ensure that we don't hand out references.
			return new ApiResponse<Collection<AdminUser>>(((AdminUserStore)adminUserStore.clone()).getAdminUsers());
		}
	}

	@Path("/users/{userID}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Get a particular admin user")
	@Description("Get a particular admin user")
	@Parameters(value={
			@Parameter(value="userID", dataType="string", required=true, description="The id of the admin user to retrieve")
	})
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public ApiResponse<AdminUser> getAdminUser(@PathParam(value="userID")  String    userID) {
		synchronized (adminUserStoreLock) {
			// The lookup is by ID, not by name.
			AdminUser user = adminUserStore.getAdminUser(userID);
	
			// The helper always throws a 404, so user is non-null once past this check.
			if (user == null) {
				throwAdminUserDoesNotExistException(userID);
			}
			return new ApiResponse<AdminUser>((AdminUser)user.clone());
		}
	}	
	
	/**
	 * Updates a user's roles, password or both. A supplied adminUser must be valid, must carry the
	 * path ID, must keep the stored name and may name only existing roles. A supplied password
	 * must pass the policy, and when roles are also sent it is checked before the roles are
	 * replaced. Any change bumps the version, propagates the store and ends the user's sessions. A
	 * request with neither part returns 200, echoes the stored user and changes nothing.
	 */
	@Path("/users/{userID}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="modify")
	@Summary("Deletes an admin user.")
	@Description("Update an admin user's roles, or password. " +
			     "It is possible to update the user roles without updating the password, (leave out the password in the request body). " +
			     "It is possible to update the user's password only, (leave out the adminUser in the request body). " +
			     "It is possible to update the user's roles and password at the same time. " + 
			     "The id or name of a user cannot be updated." + 
			     "The password is sent in the clear in the request body, but this will be sent over SSL. "+
			     "The password is encrypted before being written to the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file.") 
	@Parameters(value={
			@Parameter(value="userID", description="The admin user to be updated")
	})
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public Response updateAdminUser(@PathParam(value="userID")  String    userID,
			                        AdminUserRequest                     updateAdminUserRequest, 
		                            @Context          UriInfo            uriInfo,
		                            @Context          HttpHeaders        receivedHeaders) {

		AdminUser adminUser   = updateAdminUserRequest.getAdminUser();   // This may be null, since a user could update their password only.
		String    newPassword = updateAdminUserRequest.getPassword();    // This may be null, since a user could update their roles only.
		
		if (adminUser != null) {
			// These checks use only the request, so they run before the monitor is taken. A
			// failure gives a 400.
			if (!adminUser.valid()) {
				ApiError error = new ValidationError("Invalid Admin User data");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
			}
			
			// id must be non-null and match
			if ((adminUser.getId() == null) || !adminUser.getId().equals(userID)) {
				ApiError error = new ValidationError("The updated Admin User does not have id '" + userID + "'");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());				
			}
		} 
		
		try {
			synchronized (adminUserStoreLock) {
				// From here on, the lookup, the checks and the changes all happen under one hold
				// of the monitor, so the user cannot be deleted partway through.
				AdminUser existingAdminUser = adminUserStore.getAdminUser(userID);
				
				if (existingAdminUser == null) {
					throwAdminUserDoesNotExistException(userID);
				}
				
				// A user's name cannot change. A body whose name differs from the stored name is
				// rejected with 400 even when its ID matches.
				if ((adminUser != null) && !existingAdminUser.getName().equals(adminUser.getName())) {
					ApiError error = new ValidationError("A user's name cannot be updated. Name in store is '" + existingAdminUser.getName() + "'.");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
				}
		
				// Tracks whether anything changed, so the version bump, propagation and session
				// removal run only when something did.
				boolean updated = false;
		
				if (adminUser != null) {
					Trace.info("Update roles for user '" + existingAdminUser.getName() + "' [" + existingAdminUser.getId() + "] in admin user store");
					
					// Roles and, if supplied, the password are checked before the stored entry is
					// swapped, so a rejection at this point leaves the stored user and roles
					// unchanged.
					assertRolesExist(adminUser.getRoles(), "update");
					if (newPassword != null) {
						validatePassword(adminUserStore.buildPasswordValidateRequest(adminUser, null, newPassword));
					}
					// The stored object is replaced by the request object rather than having
					// fields copied into it, so whatever the request carries becomes the stored
					// user.
					adminUserStore.getAdminUsers().remove(existingAdminUser);
					adminUserStore.getAdminUsers().add(adminUser);
		
					HashMap<String, String> auditMeta = new HashMap<String, String>();
					auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
					Audit.write("Admin user '" + existingAdminUser.getName() + "' updated", 1601, auditMeta);
					updated = true;
		
				} else {
					// Keep the whole user from the store to compare against password
					adminUser = existingAdminUser;
				}
				
				// A non-null password must have been specified so update the password
				if (newPassword != null) {
					Trace.info("Update password for user '" + existingAdminUser.getName() + "' [" + existingAdminUser.getId() + "] in admin user store");

					
					{
						// Validated against the policy before storing. A rejection throws
						// GeneralSecurityException and ends as a 500. When roles are also
						// updated, the password was already checked before they were changed.
						validatePassword(adminUserStore.buildPasswordValidateRequest(adminUser, null, newPassword));
					}
					
					// The password is stored under the path ID, which by the checks above matches
					// the user's own ID.
					adminUserStore.storePassword(userID, newPassword);
					
					HashMap<String, String> auditMeta = new HashMap<String, String>();
					auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
					Audit.write("Admin user '" + existingAdminUser.getName() + "' password updated", 1602, auditMeta);
					updated = true;
				}
		
				// No point updating the store if we haven't made any changes
				if (updated) {
					// The version is bumped once per request, even when both roles and password
					// changed, and the store is then sent out while the monitor is still held.
					adminUserStore.incrementVersion();
					adminUserController.propagateStore(adminUserStore, receivedHeaders);
		
					// Removes every session whose subject is this user's name. This happens after
					// a role change as well as after a password change.
					SessionManager.getInstance().removeSessionBy("authentication.subject.id", existingAdminUser.getName());
				}
		
				// The body is the request's user when roles were updated, or the stored user when
				// only the password changed.
				return Response.ok(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build()).entity(new ApiResponse<AdminUser>(adminUser)).build();
			}
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
		}
	}
	

	/**
	 * Resets a user's own password. Verifies that the password is valid. 
	 * @param newPassword string containing the new password for the user.
	 * @param uriInfo 
	 * @param receivedHeaders HttpHeaders
	 * @return HTTP.Ok on success
	 * @throws WebApplicationException
	 */
	@Path("/users/password")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="resetpassword")
	@Summary("Reset logged-in user password.")
	@Description("Resets the password.")
	@Parameters(value={
			@Parameter(value="newPassword", description="The new password")
	})
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response resetOwnPassword(String newPassword, 
				                     @Context UriInfo uriInfo,
				                     @Context HttpHeaders receivedHeaders) {

		// Acts on the caller identified by the request headers and never on a user named in the
		// body, so this endpoint changes only the caller's own password.
		String callingUsername = ApiUtil.getUsername(receivedHeaders);

		try {			
			synchronized (adminUserStoreLock) {
				// A caller with no entry in the store gets a 404.
				AdminUser adminUser = adminUserStore.getAdminUserByName(callingUsername);
				if (adminUser == null) {
					throwAdminUserDoesNotExistException(callingUsername);
				}
		
				// A non-null password must have been supplied to reset. Validate against policy.
				if (newPassword != null) {
		
					{
						// The password is checked before it is stored. A rejection becomes a 500
						// through the catch-all below.
						validatePassword(adminUserStore.buildPasswordValidateRequest(adminUser, null, newPassword));
					}
		
					Trace.info("Update password for user '" + callingUsername + "' [" + adminUser.getId() + "] in admin user store");
					// The stored credentials are keyed by the user's ID, not by the name used to
					// find the user.
					adminUserStore.storePassword(adminUser.getId(), newPassword);
					
					adminUserStore.incrementVersion();
					adminUserController.propagateStore(adminUserStore, receivedHeaders);
		
					// Audit that the user's password was updated
					Audit.write("Admin user '" + callingUsername + "' password updated", 1602);
				}
			}
			// Returns 200 whether or not a password was supplied. A null newPassword changes
			// nothing and propagates nothing.
			return Response.ok().build();
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			ServerError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
		}	
	}

	/**
	 * Removes a user. An unknown ID is refused with 404 and the caller's own account with 400.
	 * Otherwise it releases the user's topology group locks and removes the user entry, its
	 * sessions and its credentials, then bumps the version and propagates. There is no catch-all
	 * here, so an unexpected exception from these calls reaches the container unchanged.
	 */
	@Path("/users/{userID}")
	@DELETE
	@ApiOperation(value="modify")
	@Summary("Deletes an admin user.")
	@Description("Deletes an admin user.")
	@Parameters(value={
			@Parameter(value="userID", description="The admin user to be deleted")
	})
	@ResponseCodes(value={
			@ResponseCode(Response.Status.NO_CONTENT),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response deleteAdminUser(@PathParam(value="userID")  String    userID, 
                                   @Context UriInfo           uriInfo,
                                   @Context HttpHeaders       receivedHeaders) {
		// The caller's name is compared against the target user's name below to block deleting
		// oneself.
		String callingUsername = ApiUtil.getUsername(receivedHeaders);
		
		synchronized (adminUserStoreLock) {
			AdminUser existingAdminUser = adminUserStore.getAdminUser(userID);
			
			if (existingAdminUser == null) {
				throwAdminUserDoesNotExistException(userID);
			}
			
			// You cannot delete yourself.
			if (callingUsername.equals(existingAdminUser.getName())) {
				ApiError error = new ValidationError("Cannot delete self from admin user store");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());				
			}
			
			Trace.info("Delete user '" + existingAdminUser.getName() + "' [" + userID + "] from admin user store");

			Trace.debug("Removing Group locks for user: " + userID);
			// Group locks held under this user's name are released before the user is removed from
			// the store.
			TopologyResource.getInstance().unlockGroupsForUser(existingAdminUser.getName(), receivedHeaders);
	
			adminUserStore.getAdminUsers().remove(existingAdminUser);
			
			// Remove their session so they must log in again
			SessionManager.getInstance().removeSessionBy("authentication.subject.id", existingAdminUser.getName());

			// Credentials are keyed by user ID, so they are removed separately from the user
			// entry, using the path ID.
			adminUserStore.getAdminUserCredentials().remove(userID);
			
			adminUserStore.incrementVersion();
			adminUserController.propagateStore(adminUserStore, receivedHeaders);

			HashMap<String, String> auditMeta = new HashMap<String, String>();
			auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
			Audit.write("User '" + existingAdminUser.getName() + "' deleted from admin user store", 1603, auditMeta);

			// Returns 200 with no body.
			return Response.ok().build();
		}
	}

	
	/*
	 * Code for Admin User Role Resource.
	 */
	
	@Path("/roles")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="modify")
	@Summary("Create an admin user role.")
	@Description("Create an admin user role.")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.CREATED),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public Response createAdminUserRole(AdminUserRole    adminUserRole, 
                                       @Context UriInfo uriInfo,
                                       @Context HttpHeaders receivedHeaders) {

		// Creates a role. An invalid body is rejected with 400 before the monitor is taken. Under
		// the monitor, a duplicate name is rejected, a new ID is generated, the role is added, the
		// version is bumped and the store is propagated. No audit entry is written for a role
		// creation.
		if (!adminUserRole.valid()) {
			ApiError error = new ValidationError("Invalid role data");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
		}
		
		synchronized (adminUserStoreLock) {
			// The name check and the insert share adminUserStoreLock, so role names stay unique.
			if (adminUserStore.getAdminUserRoleByName(adminUserRole.getName()) != null) {
				ApiError error = new ValidationError("Role '" + adminUserRole.getName() + "' already exists");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
			}
	
			// The ID comes from the store's generator for the role entity type. Any ID sent in the
			// body is overwritten.
			adminUserRole.setId(adminUserStore.generateID(com.fenlefen.domain.rbac.AdminUserStoreDAO.EntityType.Role));
			
			Trace.info("Add role '" + adminUserRole.getName() + "' [" + adminUserRole.getId() + "] to admin user store");

			adminUserStore.getAdminUserRoles().add(adminUserRole);

			adminUserStore.incrementVersion();
			adminUserController.propagateStore(adminUserStore, receivedHeaders);

			// Returns 201 Created with a Location of the request path plus the new role ID.
			return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUserRole.getId()).build()).entity(new ApiResponse<AdminUserRole>(adminUserRole)).build();
		}
	}

	@Path("/roles")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Get all admin user roles.")
	@Description("Get all admin user roles.")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public ApiResponse<Collection<AdminUserRole>> getAllAdminUserRoles() {
		// As in getAllAdminUsers, the whole store is cloned under the monitor and only its role
		// list is returned.
		synchronized (adminUserStoreLock) {
			// We make a copy to ensure that we don't hand out references.
			return new ApiResponse<Collection<AdminUserRole>>(((AdminUserStore)adminUserStore.clone()).getAdminUserRoles());
		}
	}

	@Path("/roles/{roleID}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Get a particular admin user role.")
	@Description("Get a particular admin user role.")
	@Parameters(value={
			@Parameter(value="roleID", description="The role to be returned")
	})
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public ApiResponse<AdminUserRole> getAdminUserRole(@PathParam(value="roleID") String roleID) {
		synchronized (adminUserStoreLock) {
			// The lookup is by role ID.
			AdminUserRole role = adminUserStore.getAdminUserRole(roleID);
	
			// The helper always throws a 404, so role is non-null when it is cloned below.
			if (role == null) {
				throwAdminUserRoleDoesNotExistException(roleID);
			}
			return new ApiResponse<AdminUserRole>((AdminUserRole)role.clone());
		}
	}
	
	@Path("/roles/{roleID}")
	@DELETE
	@ApiOperation(value="modify")
	@Summary("Deletes a role.")
	@Description("Deletes a role.")
	@Parameters(value={
			@Parameter(value="roleID", description="The role to be deleted")
	})
	@ResponseCodes(value={
			@ResponseCode(Response.Status.NO_CONTENT),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response deleteAdminUserRole(@PathParam(value="roleID")  String    roleID, 
                                       @Context UriInfo           uriInfo,
                                       @Context HttpHeaders       receivedHeaders) {
		// Deletes a role only if it exists (404 otherwise) and no user refers to it (400
		// otherwise). It then removes the role, bumps the version, propagates and audits. The
		// reference scan and the removal happen under one hold of the monitor, so no user can be
		// given the role in between.
		synchronized (adminUserStoreLock) {
			AdminUserRole existingAdminUserRole = adminUserStore.getAdminUserRole(roleID);
			
			if (existingAdminUserRole == null) {
				throwAdminUserRoleDoesNotExistException(roleID);
			}
			
			// The role must not be used by any user
			for (AdminUser user : adminUserStore.getAdminUsers()) {	
				// Users hold role IDs, so the check compares IDs. If any user lists ID "r2",
				// deleting "r2" fails with a 400 naming that user and the role.
				for (String roleId : user.getRoles()) {
					if (roleId.equals(existingAdminUserRole.getId())) {
						ApiError error = new ValidationError("Cannot delete role as user '" + user.getName() + "' [" + user.getId() + "] has role '" + existingAdminUserRole.getName() + "' [" + existingAdminUserRole.getId() + "]");
						Trace.error(error.getMessage());
						throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
					}
				}			
			}
	
			Trace.info("Delete role '" + existingAdminUserRole.getName() + "' [" + roleID + "] from admin user store");
			// Removes the object found by the lookup, the same instance held in the store's role
			// collection.
			adminUserStore.getAdminUserRoles().remove(existingAdminUserRole);
			adminUserStore.incrementVersion();
			adminUserController.propagateStore(adminUserStore, receivedHeaders);
	
			// This audit entry carries no metadata, so the acting user is not recorded in it.
			Audit.write("Deleted role '" + existingAdminUserRole.getName() + "' [" + roleID + "] from admin user store", 1604);
	
			return Response.ok().build();
		}
	}
	
	
	/**
	 * Throws an API error if the admin user does not exist.
	 */
	public void throwAdminUserDoesNotExistException(String userID) {
		// Always throws a WebApplicationException with 404 and a JSON error body. Callers rely on
		// this and use the looked-up value right after the call without checking it again.
		ApiError error = new ValidationError("Admin User '" + userID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
	}

	/**
	 * Throws a bad request error naming the first role ID not in the admin user store. The caller
	 * holds adminUserStoreLock; verb ("create" or "update") goes into the message.
	 */
	private void assertRolesExist(Collection<String> roleIds, String verb) {
		// Scans the role IDs in order and stops at the first one not in the store. An empty
		// collection passes. The caller must hold adminUserStoreLock, so that a role cannot be
		// deleted between this check and the insert or replace that follows.
		for (String roleId : roleIds) {
			if (adminUserStore.getAdminUserRole(roleId) == null) {
				ApiError error = new ValidationError("Cannot " + verb + " user as role '" + roleId + "' does not exist");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
			}
		}
	}

	/**
	 * Throws an API error if the role does not exist.
	 */
	public void throwAdminUserRoleDoesNotExistException(String roleID) {
		// Always throws with 404. Callers use the role right after the call, relying on it never
		// returning.
		ApiError error = new ValidationError("Admin User Role '" + roleID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
	}
	
	/**
	 * Gets the admin users store version.
	 * @return the admin users store version
	 */
	@Path("/version")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Get the version of the admin user store")
	@Description("Get the admin users store")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUsersVersion.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="version.json")
	public ApiResponse<AdminUsersVersion> getVersion() {
		// Reads the store from disk through the controller rather than from the in-memory store,
		// and takes no lock.
		AdminUserStore store = adminUserController.loadStore();
		return new ApiResponse<AdminUsersVersion>(store.getAdminUsersVersion());
	}
	
	/*
	 * Code for returning versioned store.
	 */
	@Path("/")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Get the admin users store")
	@Description("Get the admin users store")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUserStore.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="adminuserstore.json")
	public ApiResponse<AdminUserStore> getAdminUserStoreResponse() {
		// Returns whatever loadStore reads from disk, not the in-memory store, and takes no lock.
		return new ApiResponse<AdminUserStore>(adminUserController.loadStore());
	}
	
	/**
	 * API to Update the store on disk. This is intended to be used by Node Managers to 
	 * receive new copies of the admin user store.
	 * @param adminUserStore store to be written to disk
	 * @param propagateStore query parameter to determine if admin user store should propagate to other nodes
	 * in the domain
	 * @param uriInfo request URI information.
	 * @param receivedHeaders received HTTP headers
	 * @return HTTP.Ok on success
	 * @throws WebApplicationException
	 */
	@Path("/")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="modify")
	@Summary("Updates the Admin User Store on disk.")
	@Description("Updates the Admin User Store on disk. Used to replicate version across Node Managers")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=AdminUserStore.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="adminuserstore.json")
	public Response updateAdminUserStore(AdminUserStore      adminUserStore, 
									     @QueryParam(value="propagateStore") @DefaultValue(value="true") boolean propagateStore, 
			                             @Context          UriInfo            uriInfo,
			                             @Context          HttpHeaders        receivedHeaders) throws WebApplicationException {
		// The parameter adminUserStore hides the static field of the same name, so this method
		// never touches the in-memory store directly. With propagateStore true (the default) the
		// received store goes to propagateStore. With false it is only written locally by
		// saveStore. Either way, reloadStore then loads the store from disk into memory under the
		// monitor.
		AdminUserController auc = new AdminUserController();
		
	    // The write happens outside adminUserStoreLock. Only the reload that follows takes it.
	    if (propagateStore){
	    	auc.propagateStore(adminUserStore, receivedHeaders);
	    } else {
	    	auc.saveStore(adminUserStore);
	    }
		//Write the new store to memory
		reloadStore();
		// The response echoes the received store, not the copy that reloadStore loaded.
		return Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<AdminUserStore>(adminUserStore)).build();
	}
	
    //Password Support Code Below
    @Path("/strongpassword")
    @POST
    @Summary("Validates if the supplied password is strong enough according to the active password policy.")
    @Description("Validates if the supplied password is strong enough according to the active password policy.")
    @Consumes("application/json")
    @Produces("application/json")
    @Returns(value = PasswordStatus.class)
    @HTTPExample(value=Response.Status.OK, requestJSONFile="validation-request.json", responseJSONFile="validation-response.json")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.CREATED),
            @ResponseCode(Response.Status.BAD_REQUEST),
            @ResponseCode(Response.Status.SEE_OTHER)
    })
    @ApiOperation(value="resetpassword")
    public ApiResponse<PasswordStatus> strongPassword(PasswordValidationRequest request, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) {
    	// Lets the calling user check a candidate password against the policy by also proving the
    	// old one. The body's username must equal the name in the request headers, otherwise the
    	// result is 400. Under the store monitor and the policy read lock, validateUser checks the
    	// old password and the policy fills status. The status is returned with its failures, or
    	// with them cleared when validation passes. A ReflectiveOperationException leads to a 500
    	// that carries the status.
    	PasswordStatus status = new PasswordStatus();
    	String username = ApiUtil.getUsername(receivedHeaders);
    	
    	// A missing caller name fails this test and falls through to the 400 at the end.
    	if ((username != null) && username.equals(request.username)) {
    		synchronized (adminUserStoreLock) {
    		// Taken inside the store monitor, in the same order used when the user handlers call
    		// validatePassword.
    		passwordPolicyLock.readLock().lock();
    		try {
    			// A fresh credentials holder carrying the claimed username and the old password,
    			// used only for the validateUser check below.
    			UsernameAuthN.UserCredentials userCredentials = new HttpBasicAuthN().newUserCredentials();
    			userCredentials.username = request.username;
    			userCredentials.password = request.oldPassword;

    			// Throws FenlefenAuthNException when the old password does not match. That becomes
    			// the 400 below.
    			AdminUser adminUser = adminUserStore.validateUser(userCredentials);
    			
    			// Builds the validation request from the stored user and both passwords. When
    			// validate reports success, the failure list is cleared before the status is
    			// returned.
    			if (passwordPolicy.validate(adminUserStore.buildPasswordValidateRequest(adminUser, request.oldPassword, request.newPassword), status)) {
    				if (Trace.isDebugEnabled()) {
    					status.trace(5);
    				}
    				// Cleared after the debug trace, so the trace still shows what was recorded.
    				status.getFailed().clear();
    			}
    		
    			return new ApiResponse<PasswordStatus>(status);
    			
    		} catch (FenlefenAuthNException e) {
    			ApiError error = new ValidationError("Failed to verify old password");
    			Trace.debug(error.getMessage());
    			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
    		} catch (ReflectiveOperationException e) {
    			Trace.error(e);
    		} finally {
    			// The read lock is released on every path, including the 400 thrown by the catch
    			// above, and always before the monitor is left.
    			passwordPolicyLock.readLock().unlock();
    		}
    		
    		// Reached only after a ReflectiveOperationException, because every other path in the
    		// try block returns or throws.
    		throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<PasswordStatus>(status)).type(MediaType.APPLICATION_JSON).build());
    		}
    	}
    	Trace.info("supplied username differs to the current user's username");
    	// If the username does not match
    	ApiError error = new ValidationError("Supplied username differs to the current user's username");
    	throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
    	
    
    }
    
    
	/**
	 * Sends the policy to each remote admin node manager through the router, as a PUT to
	 * passwordpolicystore with propagateStore=false, so the receiver saves it without forwarding
	 * it again. Auth headers are derived from the end user's request. A non-200 reply is only
	 * logged: the remaining nodes are still tried and the local policy stays saved.
	 */
	private static void propagatePasswordPolicy(PasswordPolicy p, HttpHeaders receivedHeaders) {
		
		ApiData<PasswordPolicy> storeData = new ApiData<PasswordPolicy>(p);
		
		for (Service nodemanager : adminUserController.getRemoteAdminNodeManagers()) {
			Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), 
					"/api/adminusers/passwordpolicystore", "propagateStore=false", storeData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			// Failures are checked per node. No exception is raised, so the caller's response does
			// not reflect remote failures.
			if (response.getStatus() != HttpURLConnection.HTTP_OK) {
				Trace.error("Error updating password policy file version '" + p.getVersion() + "' on '" + nodemanager.getName() + "'");
			}
		}
	}
	
	
	/**
	 * Common tail of every policy edit. The version is bumped before the save, so the file and the
	 * remote copies carry the new number: version 4 becomes 5, and receivers keep 5 because
	 * storePasswordPolicy does not bump. The static reference is swapped only after the file write
	 * succeeds. Audit failures are swallowed, so they cannot undo a saved change. The caller must
	 * hold the write lock. If the save throws, passwordPolicy keeps the previous policy.
	 */
	private static void savePasswordPolicy(PasswordPolicy policy, int auditID, String description, HttpHeaders receivedHeaders) throws IOException, JAXBException {
		// Always write the updated password policy file.
		policy.incrementVersion();
		// A failure here propagates before the reference swap, so the caller's copy is dropped and
		// the caller reports the error.
		savePasswordPolicyToFile(policy);
		// Swapped only after the file has been written, so the in-memory policy never runs ahead
		// of disk.
		passwordPolicy = policy;
	
		try {
			HashMap<String, String> auditMeta = new HashMap<String, String>();
			auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
			auditMeta.put("passwordPolicyVersion", Integer.toString(passwordPolicy.getVersion()));
			Audit.write(description, auditID, auditMeta);
		} catch (Throwable t) {
			// Any audit failure is logged and ignored, so the save and propagation still go ahead.
			Trace.error("Failed to log audit event " + auditID + " '" + description + "'");
		}

		// Propagation runs after the local save and the audit, still under the caller's write
		// lock.
		propagatePasswordPolicy(policy, receivedHeaders);
	}

	/**
	 * Stores a complete policy exactly as received, without bumping its version, so a copy sent by
	 * another node keeps the sender's number. With propagateStore true (the default), only an
	 * admin node manager may call it, and the policy is then forwarded. With false, as sent by
	 * propagatePasswordPolicy, it is saved locally only. A failed save returns 500 and leaves the
	 * in-memory policy unchanged.
	 */
	@Path("/passwordpolicystore")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    @Summary("Save password policy for admin users on disk")
    @Description("Save password policy for admin users on disk")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.OK),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @Parameters(value = {
        @Parameter(value = "PasswordPolicy", description = "The Password Policy parameters to store", type = Parameter.Type.body, dataType = "PasswordPolicy", required = true)
    })
    @Returns(value = Assertions.class)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
    public Response storePasswordPolicy(PasswordPolicy passwordPolicyStore,
    									@QueryParam(value="propagateStore") @DefaultValue(value="true")
    									boolean propagateStore,
    									@Context UriInfo uriInfo,
    									@Context HttpHeaders receivedHeaders) throws WebApplicationException {
    	passwordPolicyLock.writeLock().lock();
    	try {
	    	if (propagateStore) {
	    		if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
	    			// Refuses with 403 before anything is written, when a node that is not an
	    			// admin node manager is asked to propagate.
	    			throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(new ApiResponse<ServerError>(new ServerError("Propagate password policy can only be called on Admin Node Manager"))).type(MediaType.APPLICATION_JSON).build());
	    		}
	    	}
			
	    	try {
	    		// savePasswordPolicyToFile also applies the policy's password history size once
	    		// the file is in place.
	    		savePasswordPolicyToFile(passwordPolicyStore);
	    	} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ServerError>(new ServerError("Failed to store password policy"))).type(MediaType.APPLICATION_JSON).build());
	    	}
	    	// The received object itself becomes the live policy, after the file write has
	    	// succeeded.
	    	passwordPolicy = passwordPolicyStore;

			try {
				HashMap<String, String> auditMeta = new HashMap<String, String>();
				auditMeta.put("userID", ApiUtil.getUsername(receivedHeaders));
				auditMeta.put("passwordPolicyVersion", Integer.toString(passwordPolicy.getVersion()));
				// The audit entry also carries this node's ID and name, so entries written on
				// different node managers can be told apart.
				auditMeta.put("nodemanager", com.fenlefen.dwe.Service.getInstance().getID());
				auditMeta.put("nodemanager_name", com.fenlefen.dwe.Service.getInstance().getName());
				Audit.write("New password policy stored", 1610, auditMeta);
			} catch (Throwable t) {
				Trace.error("Failed to log audit event 'New password policy stored'");
			}	    	

	    	//Propagate updated store to other admin NMs
			if (propagateStore){
				// Forwarded only on the originating call. Receivers are called with
				// propagateStore=false, so they do not forward again.
				propagatePasswordPolicy(passwordPolicyStore, receivedHeaders);
			}
	
	        return Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<PasswordPolicy>(passwordPolicy)).build();
    	} finally {
    		passwordPolicyLock.writeLock().unlock();
    	}
    }
	
	
	@Path("/passwordpolicy")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Returns the current password policy for admin users.")
	@Description("Returns the current password policy for admin users.")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @com.fenlefen.api.annotations.md.Returns(value=PasswordPolicy.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public ApiResponse<PasswordPolicy> getPasswordPolicy() {
		// Returns the current policy object itself. The read lock covers only the read of the
		// field.
		passwordPolicyLock.readLock().lock();
		try {
			return new ApiResponse<PasswordPolicy>(passwordPolicy);
		} finally {
			passwordPolicyLock.readLock().unlock();
		}
	}	
	
	
	@Path("/passwordpolicy/")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    @Summary("Modify the current password policy parameters for admin users.")
    @Description("Modify the current password policy parameters for admin users. Assertions are not altered by this call")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.OK),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @Parameters(value = {
        @Parameter(value = "PasswordPolicy", description = "The Password Policy parameters to update", type = Parameter.Type.body, dataType = "PasswordPolicy", required = true)
    })
    @Returns(value = Assertions.class)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
    public ApiResponse<PasswordPolicy> updatePasswordPolicy(@PathParam(value="AssertionsID") String assertionsID, String body, @Context HttpHeaders receivedHeaders) {
    	// Edits the top-level policy settings. The body is first parsed strictly into a throwaway
    	// PasswordPolicy, so malformed JSON or an unknown property is rejected. A second mapper,
    	// limited to UpdatableView, then merges only the updatable fields into a copy, which
    	// savePasswordPolicy writes out. A property PasswordPolicy lacks fails the first parse
    	// with error 100. A known property outside UpdatableView passes and is ignored by the
    	// merge. Errors come back as an ApiError in the body.
    	passwordPolicyLock.writeLock().lock();
    	try {
	    	PasswordPolicy p = passwordPolicy.copy();
	    	ObjectMapper mapper = new ObjectMapper();
	    	
	    	String description;
	    	try {
				// The result is discarded. This parse runs with Jackson's default of failing on
				// unknown properties, and serves only to reject bad input.
				new ObjectMapper().reader(PasswordPolicy.class).readValue(body);
	    		
				// Unknown properties were already rejected by the strict parse above, so this
				// mapper can be lenient.
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				
				// Only modify the fields listed in the restricted / updatable views
				mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
				// withValueToUpdate merges the body into p in place instead of building a new
				// object, so fields absent from the body keep their current values.
				mapper.readerWithView(PasswordPolicyViews.UpdatableView.class).withType(PasswordPolicy.class)
				                   .withValueToUpdate(p).readValue(body);
				
				description = "Updated password policy: " + p.toStatusText();
			} catch (Throwable e) {
				Trace.error("Invalid client request: " + e.getMessage(), e);
				// Errors are returned as an ApiError with code 100 inside the response body, not
				// as an HTTP error status.
				return new ApiResponse<PasswordPolicy>(new ApiError(100, "Invalid password policy update request"));
			}
			
			try {
				savePasswordPolicy(p, 1610, description, receivedHeaders);
			} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				return new ApiResponse<PasswordPolicy>(new ApiError(100, "Update failed"));
			}
			
			// After a successful save, passwordPolicy refers to p, so the response shows the saved
			// policy with its bumped version.
			return new ApiResponse<PasswordPolicy>(passwordPolicy);
    	} finally {
    		passwordPolicyLock.writeLock().unlock();
    	} 	
    }	
	
	
	@Path("/passwordpolicy")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    @Summary("Create a new empty password policy assertions list for admin users.")
    @Description("Create a new empty password policy assertions list for admin users.")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.OK),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @Parameters(value = {
        @Parameter(value = "Assertions", description = "The parameters of the Assertions  list to create", type = Parameter.Type.body, dataType = "Assertions", required = false)
    })
	@Returns(value = Assertions.class)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public ApiResponse<Assertions> createPasswordAssertions(String body, @Context HttpHeaders receivedHeaders) {
    	// Adds a new assertions list. A null or blank body adds a default Assertions. Otherwise
    	// the body is parsed strictly for validation and then merged through UpdatableView into
    	// the new list, with error 101 on failure. The list is added to a copy of the policy,
    	// which savePasswordPolicy persists. A save failure returns error 100.
    	passwordPolicyLock.writeLock().lock();
    	try {
    		PasswordPolicy p = passwordPolicy.copy(); 
    		ObjectMapper mapper = new ObjectMapper();
	
    		Assertions assertions = new Assertions();
			// A body of only whitespace counts as empty and skips parsing.
			if ((body != null) && !body.trim().isEmpty()) {
				/*
				 * If we struggle to parse the Json or find an unexpected field, 
				 * then this is an example of a bad request. 
				 */
				try {
					new ObjectMapper().reader(Assertions.class).readValue(body);
		    		
					mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
					
					// Only modify the fields listed in the restricted / updatable views
					mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
					mapper.readerWithView(PasswordPolicyViews.UpdatableView.class).withType(Assertions.class)
					                   .withValueToUpdate(assertions).readValue(body);
					
				} catch (Throwable e) {
					Trace.error("Invalid client request: " + e.getMessage(), e);
					return new ApiResponse<Assertions>(new ApiError(101, "Invalid assertion list creation request"));
				}
			} 
			try {
				// The description is built before the list is added, from the ID and status text
				// the new list has at this point.
				String description = "Created password policy assertions list '" + assertions.getId() + "': " + assertions.toStatusText();
				
				// The list is added to the copy p. savePasswordPolicy then makes p the live policy
				// only if the file write succeeds.
				p.addAssertions(assertions);
				
				savePasswordPolicy(p, 1609, description, receivedHeaders);
			} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				return new ApiResponse<Assertions>(new ApiError(100, "Update failed"));
			}
	
			return new ApiResponse<Assertions>(assertions);
    	} finally {
    		passwordPolicyLock.writeLock().unlock();
    	}
    }
	
	
	@Path("/passwordpolicy/{AssertionsID}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Returns a password policy assertions list for admin users.")
	@Description("Returns a password policy assertions list for admin users.")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Parameters(value = {
			@Parameter(value = "AssertionsID", description = "The Assertion list to be read")
	})
    @com.fenlefen.api.annotations.md.Returns(value=Assertions.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public ApiResponse<Assertions> getPasswordAssertions(@PathParam(value="AssertionsID") String  assertionsID) {
		// Looks up a list by ID in the current policy. A missing list gives error 100 in the body
		// rather than a 404.
		passwordPolicyLock.readLock().lock();
		try {
			Assertions assertions = passwordPolicy.findAssertions(assertionsID);
			if (assertions == null) {
				return new ApiResponse<Assertions>(new ApiError(100, "Assertions list does not exist"));
			}
	
			return new ApiResponse<Assertions>(assertions);
		} finally {
			passwordPolicyLock.readLock().unlock();
		}
	}	
	
	
	@Path("/passwordpolicy/{AssertionsID}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    @Summary("Modify parameters of a password policy assertions list for admin users.")
    @Description("Modify parameters a password policy assertions list for admin users. Elements contained in the list are not altered.")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.OK),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @Parameters(value = {
        @Parameter(value = "AssertionsID", description = "The Assertions' list ID to be updated"),
        @Parameter(value = "Assertions", description = "The Assertions' list parameters to update", type = Parameter.Type.body, dataType = "Assertions", required = true)
    })
    @Returns(value = Assertions.class)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public ApiResponse<Assertions> updatePasswordAssertions(@PathParam(value="AssertionsID") String  assertionsID, String body, @Context HttpHeaders receivedHeaders) {
    	// Edits the settings of one assertions list. The list is located in a copy of the policy,
    	// the body is parsed strictly and then merged through UpdatableView into that list, and
    	// the copy is saved. A missing list returns error 100, a bad body error 101 and a failed
    	// save error 100.
    	passwordPolicyLock.writeLock().lock();
    	try {
	    	PasswordPolicy p = passwordPolicy.copy();
			// The list is looked up in the copy p, because p is what gets saved.
			Assertions assertions = p.findAssertions(assertionsID);
			if (assertions == null) {
				return new ApiResponse<Assertions>(new ApiError(100, "Assertions list does not exist"));
			}
	    	
	    	ObjectMapper mapper = new ObjectMapper();
	    	
	    	String description;
	    	try {
				// Strict parse for validation only, like the one in updatePasswordPolicy.
				new ObjectMapper().reader(Assertions.class).readValue(body);
	    		
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				
				// Only modify the fields listed in the restricted / updatable views
				mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
				mapper.readerWithView(PasswordPolicyViews.UpdatableView.class).withType(Assertions.class)
				                   .withValueToUpdate(assertions).readValue(body);

				description = "Updated password policy assertions list '" + assertionsID + "': " + assertions.toStatusText();
			} catch (Throwable e) {
				Trace.error("Invalid client request: " + e.getMessage(), e);
				return new ApiResponse<Assertions>(new ApiError(101, "Invalid assertion list update request"));
			}			
			
	
			try {
				savePasswordPolicy(p, 1610, description, receivedHeaders);
			} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				return new ApiResponse<Assertions>(new ApiError(100, "Update failed"));
			}
		
			return new ApiResponse<Assertions>(assertions);
    	} finally {
        		passwordPolicyLock.writeLock().unlock();
    	} 	
    }
	
	
    @Path("/passwordpolicy/{AssertionsID}")
    @DELETE
    @ApiOperation(value="modify")
    @Summary("Delete the password policy assertions list for admin users.")
    @Description("Delete the password policy assertions list for admin users. Elements contained in the list are deleted.")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.NO_CONTENT),
            @ResponseCode(Response.Status.NOT_FOUND),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @Parameters(value = {
        @Parameter(value = "AssertionsID", description = "The Assertions' list ID to be updated")
    })
	public Response deletePasswordAssertions(@PathParam(value="AssertionsID") String  assertionsID, @Context HttpHeaders receivedHeaders) {
    	// Removes a whole assertions list from a copy of the policy and saves the copy. Unlike the
    	// other policy edits, it answers with plain HTTP statuses: 404 for an unknown list, 500
    	// when saving fails and 200 otherwise.
    	passwordPolicyLock.writeLock().lock();
		try {			
			PasswordPolicy p = passwordPolicy.copy();
			Assertions assertions = p.findAssertions(assertionsID);
			if (assertions == null) {
				return Response.status(HttpURLConnection.HTTP_NOT_FOUND).build();
			}
		
			try {
				p.removeAssertions(assertions);

				
	        	// The description uses the removed list's own status text, which is still
	        	// available after the removal.
	        	String description = "Deleted password policy assertion list '" + assertionsID + "': " + assertions.toStatusText();
				savePasswordPolicy(p, 1610, description, receivedHeaders);
			} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
			}
			return Response.ok().build();
		} finally {
			passwordPolicyLock.writeLock().unlock();
		} 	
    }

    
    /**
     * Decides whether an assertion may sit in the list. RegularExpression and SpecialCharacters
     * assertions may appear any number of times, and every other class name at most once. The
     * identity test skips the assertion itself, so an assertion already in the list, as in an
     * update, is not counted against itself. With a PasswordNotInHistory already present, adding a
     * second one returns false, and the caller answers with error 103.
     */
    private boolean validateAssertion(Assertions assertions, Assertion assertion) {
    	if (assertion.getClassName().equals(RegularExpression.class.getName()) 
    			|| assertion.getClassName().equals(SpecialCharacters.class.getName())) {
    		// can be many
    		return true;
    	}

    	for (Assertion a : assertions.getAssertion()) {
    		// Compares by reference, not equals, so that only the very object under test is
    		// skipped.
    		if (a == assertion) continue;
    		
    		if (a.getClassName().equals(assertion.getClassName())) {
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    @Path("/passwordpolicy/{AssertionsID}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    @Summary("Create a new password policy assertion for admin users.")
    @Description("Create a new password policy assertion for admin users.")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.OK),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
	@Parameters(value = {
	    @Parameter(value = "AssertionsID", description = "The Assertions list to be found"),
	    @Parameter(value = "Assertion", description = "The parameters of the Assertion to create", type = Parameter.Type.body, dataType = "Assertion", required = true)
	})
	@Returns(value = Assertions.class, isArray = true)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public ApiResponse<Assertion> createPasswordAssertion(@PathParam(value="AssertionsID") String  assertionsID, String body, @Context HttpHeaders receivedHeaders) {
    	// Adds one assertion to an existing list. The body is parsed strictly, merged through
    	// UpdatableView into a new Assertion and checked with validateAssertion. Only then is it
    	// added to the list in a copy of the policy, and the copy is saved. Errors are 100 for a
    	// missing list or a failed save, 101 for a bad body and 103 for a duplicate class.
    	passwordPolicyLock.writeLock().lock();
    	try {
    		PasswordPolicy p = passwordPolicy.copy();
			Assertions assertions = p.findAssertions(assertionsID);
			if (assertions == null) {
				return new ApiResponse<Assertion>(new ApiError(100, "Assertions' list does not exist"));
			}
			Assertion assertion = new Assertion();
	
	    	ObjectMapper mapper = new ObjectMapper();
	    	
	    	String description;
			try {
				new ObjectMapper().reader(Assertion.class).readValue(body);
				
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				
				// Only modify the fields listed in the restricted / updatable views
				mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
				mapper.readerWithView(PasswordPolicyViews.UpdatableView.class).withType(Assertion.class)
				                   .withValueToUpdate(assertion).readValue(body);			
				
				// The description is built from the merged assertion before the duplicate check,
				// and is used only if the save goes ahead.
				description = "Created password policy assertion '" + assertion.getId() + "' in list '" + assertions.getId() + "': " + assertion.toStatusText();
				
				// The new assertion is not yet in the list, so any existing assertion of the same
				// restricted class makes this check fail.
				if (!validateAssertion(assertions, assertion)) {
					return new ApiResponse<Assertion>(new ApiError(103, "Invalid password policy assertion creation request: already exist"));
				}
			} catch (Throwable e) {
				Trace.error("Invalid client request: " + e.getMessage(), e);
				return new ApiResponse<Assertion>(new ApiError(101, "Invalid password policy assertion creation request"));
			}
			try {
				assertions.addAssertion(assertion);
				
				savePasswordPolicy(p, 1609, description, receivedHeaders);
			} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				return new ApiResponse<Assertion>(new ApiError(100, "Update failed"));
			}
		
			return new ApiResponse<Assertion>(assertion);
    	} finally {
    	       passwordPolicyLock.writeLock().unlock();
    	}
    }	
    
    
	@Path("/passwordpolicy/{AssertionsID}/{AssertionID}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="read")
	@Summary("Returns the current password policy assertion for admin users.")
	@Description("Returns the current password policy assertion for admin users.")
	@ResponseCodes(value={
			@ResponseCode(Response.Status.OK),
			@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Parameters(value = {
			@Parameter(value = "AssertionsID", description = "The Assertions list to be read"),
			@Parameter(value = "AssertionID",  description = "The Assertion to be read")
	})
    @com.fenlefen.api.annotations.md.Returns(value=Assertions.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public ApiResponse<Assertion> getPasswordAssertion(@PathParam(value="AssertionsID") String  assertionsID, @PathParam(value="AssertionID") String  assertionID) {
		// Looks up the list and then the assertion in the current policy. Either one missing
		// yields error 100 in the body.
		passwordPolicyLock.readLock().lock();
		try {
			Assertions assertions = passwordPolicy.findAssertions(assertionsID);
			if (assertions == null) {
				return new ApiResponse<Assertion>(new ApiError(100, "Assertions' list does not exist"));
			}
			Assertion assertion = assertions.findAssertion(assertionID);
			if (assertion == null) {
				return new ApiResponse<Assertion>(new ApiError(100, "Assertion does not exist"));
			}
	
			return new ApiResponse<Assertion>((Assertion)assertion);
		} finally {
		    passwordPolicyLock.readLock().unlock();
		}
	}	    
	
	@Path("/passwordpolicy/{AssertionsID}/{AssertionID}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value="modify")
    @Summary("Modify a password policy assertion for admin users.")
    @Description("Modify a password policy assertion for admin users.")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.OK),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
	@Parameters(value = {
	    @Parameter(value = "AssertionsID", description = "The Assertions list to be found"),
	    @Parameter(value = "AssertionID",  description = "The Assertion to be found"),
	    @Parameter(value = "Assertion",    description = "The Assertion' parameters to update", type = Parameter.Type.body, dataType = "Assertion", required = true)
	})
	@Returns(value = Assertions.class, isArray = true)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public ApiResponse<Assertion> updatePasswordAssertion(@PathParam(value="AssertionsID") String  assertionsID, @PathParam(value="AssertionID") String  assertionID, String body, @Context HttpHeaders receivedHeaders) {
    	// Edits one assertion in place within a copy of the policy. The merge runs before
    	// validateAssertion, so a body that changes the class name to one already present in the
    	// list is caught. In that case the copy is never saved and the request returns error 103.
    	passwordPolicyLock.writeLock().lock();
    	try {
	    	PasswordPolicy p = passwordPolicy.copy();
			Assertions assertions = p.findAssertions(assertionsID);
			if (assertions == null) {
				return new ApiResponse<Assertion>(new ApiError(100, "Assertions' list does not exist"));
			}
			Assertion assertion = assertions.findAssertion(assertionID);
			if (assertion == null) {
				return new ApiResponse<Assertion>(new ApiError(100, "Assertion does not exist"));
			}
	
	    	ObjectMapper mapper = new ObjectMapper();
	    	
	    	String description;
	    	try {
				new ObjectMapper().reader(Assertion.class).readValue(body);
				
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				
				// Only modify the fields listed in the restricted / updatable views
				mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
				mapper.readerWithView(PasswordPolicyViews.UpdatableView.class).withType(Assertion.class)
				                   .withValueToUpdate(assertion).readValue(body);

				description = "Updated password policy assertion '" + assertionID + "': " + assertion.toStatusText();
				
				// Runs after the merge, so the class name being checked is the updated one.
				if (!validateAssertion(assertions, assertion)) {
					return new ApiResponse<Assertion>(new ApiError(103, "Invalid password policy assertion update request: already exist"));
				}
			} catch (Throwable e) {
				Trace.error("Invalid client request: " + e.getMessage(), e);
				return new ApiResponse<Assertion>(new ApiError(101, "Invalid password policy assertion update request"));
			}
			
			try {
				savePasswordPolicy(p, 1610, description, receivedHeaders);
			} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				return new ApiResponse<Assertion>(new ApiError(100, "Update failed"));
			}
	
			return new ApiResponse<Assertion>(assertion);
    	} finally {
        		passwordPolicyLock.writeLock().unlock();
    	}
    }	
	
    @Path("/passwordpolicy/{AssertionsID}/{AssertionID}")
    @DELETE
    @ApiOperation(value="modify")
    @Summary("Delete a password policy assertion for admin users.")
    @Description("Delete a password policy assertion for admin users.")
    @ResponseCodes(value={
            @ResponseCode(Response.Status.NO_CONTENT),
            @ResponseCode(Response.Status.NOT_FOUND),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
	@Parameters(value = {
	    @Parameter(value = "AssertionsID", description = "The Assertions list to be found"),
	    @Parameter(value = "AssertionID", description = "The Assertion to be found")
	})
	public Response deletePasswordAssertion(@PathParam(value="AssertionsID") String  assertionsID, @PathParam(value="AssertionID") String assertionID, @Context HttpHeaders receivedHeaders) {
    	// Removes one assertion from a list in a copy of the policy and saves the copy. It answers
    	// 404 when the list or the assertion is unknown, 500 when saving fails and 200 otherwise.
    	passwordPolicyLock.writeLock().lock();
    	try {
			PasswordPolicy p = passwordPolicy.copy();
			Assertions assertions = p.findAssertions(assertionsID);
			if (assertions == null) {
				return Response.status(HttpURLConnection.HTTP_NOT_FOUND).build();
			}
			Assertion assertion = assertions.findAssertion(assertionID);
			if (assertion == null) {
				return Response.status(HttpURLConnection.HTTP_NOT_FOUND).build();
			}
		
			try {
				// The description is taken from the assertion before it is removed.
				String description = "Deleted password policy assertion '" + assertionID + "': " + assertion.toStatusText();
				
				assertions.removeAssertion(assertion);
				savePasswordPolicy(p, 1610, description, receivedHeaders);
			} catch (Throwable e) {
				Trace.error("Failed to save updated password policy", e);
				return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
			}
			return Response.ok().build();
    	} finally {
       		passwordPolicyLock.writeLock().unlock();
    	} 	
    }
    
    
	/**
	 * Checks a password request against the current policy under the policy read lock. It returns
	 * true when the policy accepts the password. Otherwise it throws GeneralSecurityException
	 * whose message lists the failed assertions, and a ReflectiveOperationException from the
	 * policy is wrapped in the same type. It never returns false. The user handlers call it while
	 * holding adminUserStoreLock.
	 */
	boolean validatePassword(PasswordValidateRequest request) throws GeneralSecurityException {
		PasswordStatus status = new PasswordStatus();
		
		try {
			// The inner finally releases the read lock whether validate passes, fails or throws.
			passwordPolicyLock.readLock().lock();
			try {
				if (!passwordPolicy.validate(request, status)) {
					// Logs the user name at fatal level and traces the status before the exception
					// carries the failures to the caller.
					Trace.fatal("Setting user's password " + request.userName);
					status.trace(0);
					throw new GeneralSecurityException(status.getFailed().toString());
				}
			} finally {
				passwordPolicyLock.readLock().unlock();
			}
		} catch (ReflectiveOperationException e) {
			throw new GeneralSecurityException(e);
		}
		
		return true;
	}

}

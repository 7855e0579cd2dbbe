/*
 * Serves the admin user REST endpoints: users, roles, own-password reset, password strength
 * checks, the password policy and the advisory banner, all backed by one in-memory admin user
 * store and one password policy held in static fields. Both are loaded once when the class loads.
 * Each store change runs inside synchronized(adminUserStoreLock) in a fixed order: look up,
 * validate, change the shared store, increment its version, hand it to the controller's
 * propagateStore, then write an audit record. The policy is guarded by a read-write lock: password
 * checks take the read side, and a policy update takes the write side and replaces the field.
 * Errors become WebApplicationException carrying a JSON ApiResponse<ApiError>, and each write path
 * audits both success and failure.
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
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.common.Config;
import com.fenlefen.domain.rbac.AdminUser;
import com.fenlefen.domain.rbac.AdminUserCredentials;
import com.fenlefen.domain.rbac.AdminUserRole;
import com.fenlefen.domain.rbac.AdminUserStoreDAO;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.domain.rbac.AdvisoryBanner;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.password.Assertion;
import com.fenlefen.security.password.Assertions;
import com.fenlefen.security.password.PasswordPolicy;
import com.fenlefen.security.password.PasswordPolicyConfig;
import com.fenlefen.security.password.PasswordPolicyValidator;
import com.fenlefen.security.password.PasswordStatus;
import com.fenlefen.security.password.PasswordValidateRequest;
import com.fenlefen.security.password.assertions.PasswordLifeTime;
import com.fenlefen.security.password.assertions.PasswordNotInHistory;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;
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

import org.apache.commons.collections.CollectionUtils;

/**
 * Instances come from getInstance or from the injected private constructor. All store and policy
 * state is static, so every instance sees the same data; only passwordPolicyValidator belongs to
 * an instance.
 */
@javax.ws.rs.Path("/adminusers")
@Singleton
@Produces("application/json")
@ApiOperation("adminusers")
@API("Admin Users API")
@Summary("Admin User API methods allow clients to perform CRUD (Create, Read, Update and Delete) operations on admin users and their roles. ")
@Description("The Admin Users API is exposed by the Admin Node Manager. Admin users are the users used to perform management operations on the domain. RBAC is applied to all management requests in order to determine if the admin user is allowed to invoke the request. This API is used to manage admin user accounts and RBAC roles for domain management services. This API will update the contents of the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file."
		+ "The mapping of roles to permissions is performed outside of this API in the VDISTDIR/conf/acl.json file."
		+ "")
public class AdminUsersService {
	/**
	 * The live store. Every method here that reads or changes it does so inside
	 * synchronized(adminUserStoreLock). reloadStore may swap in a whole new object, and readers
	 * are handed clones rather than this object.
	 */
	private static AdminUserStore adminUserStore;
	/**
	 * A dedicated final monitor is needed because adminUserStore itself is reassigned by
	 * reloadStore. Locking on that changing reference would let two threads hold different
	 * monitors at the same time.
	 */
	private static final Object adminUserStoreLock = new Object();

	/**
	 * Created lazily by the synchronized getInstance and then reused.
	 */
	private static AdminUsersService onlyInstance;
	/**
	 * Loads, saves and propagates the store. The static block creates it before its first use.
	 */
	private static AdminUserController adminUserController;

	/**
	 * The active policy. Password checks read it under the read lock; savePasswordPolicy replaces
	 * it while storePasswordPolicy holds the write lock.
	 */
	private static PasswordPolicy passwordPolicy;

	/**
	 * Checks policy configs for the GET and PUT policy endpoints.
	 */
	private final PasswordPolicyValidator passwordPolicyValidator = new PasswordPolicyValidator();

	/**
	 * Many password checks may run at once under the read lock, while a policy update takes the
	 * write lock and waits for them.
	 */
	private static final ReentrantReadWriteLock passwordPolicyLock = new ReentrantReadWriteLock();

	/**
	 * static block executed at class loading - to load password policy and adminuserstore config files into memory
	 */
	static {
		// Must exist before loadStore below and before any request reaches the endpoints.
		adminUserController = new AdminUserController();
		
		adminUserStore = adminUserController.loadStore();
		// loadStore can yield null. In that case an empty store is started and stamped with the
		// fixed product version string.
		if(adminUserStore==null) {
			adminUserStore = new AdminUserStore();
			
			adminUserStore.setProductVersion("7.6.2");
		}
		// postLoad runs on both the loaded and the freshly built store, as it does in reloadStore,
		// before any request can see it.
		adminUserStore.postLoad();

		// Besides returning the policy, loading it also sets the password history and lifetime
		// limits on AdminUserCredentials.
		passwordPolicy = loadPasswordPolicy();
	}
	
	/**
	 * Derives two global limits from a policy. History size becomes the largest "count" among
	 * PasswordNotInHistory assertions. Lifetime becomes the smallest positive "timeToLive" among
	 * PasswordLifeTime assertions, counted only when both the policy and the assertion's group are
	 * enabled. History counts are taken whatever the enabled flags say.
	 */
	private static void passwordPolicyModified(final PasswordPolicy policy)
	{
		// Both limits are reset first, so a policy without such assertions yields 0 and no value
		// survives from the previous policy.
		AdminUserCredentials.PASSWORD_HISTORY_SIZE = 0;
		AdminUserCredentials.PASSWORD_LIFETIME = 0;
		
		for (Assertions assertions : policy.getAssertions())
			for (Assertion assertion : assertions.getAssertion())
			{
				// Maps the assertion's resource id attribute to an implementation class name. An
				// id missing from that table gives null, which matches neither branch below.
				String className = (String) PasswordPolicyConfig.getAssertionClassNames().get(assertion.getAttr(PasswordPolicyConfig.ResourceID));
				if (PasswordNotInHistory.class.getName().equals(className))
				{
					// An assertion without a count attribute is skipped.
					String attr = assertion.getAttr("count");
					if(attr == null){
						continue;
					}

					try
					{
						// Keeps the maximum. For counts "3" and "5" in two assertions the result
						// is 5.
						int historySize = Integer.parseInt(attr);
						if (historySize > AdminUserCredentials.PASSWORD_HISTORY_SIZE)
							AdminUserCredentials.PASSWORD_HISTORY_SIZE = historySize;
					}
					catch (NumberFormatException e)
					{
						// A non-numeric count is ignored, and the limit keeps whatever value it
						// has reached so far.
						continue;
					}
				}
				
				// Lifetime counts only when the policy and this assertion group are both enabled;
				// otherwise its timeToLive plays no part.
				if (PasswordLifeTime.class.getName().equals(className) && policy.getEnabled() && assertions.getEnabled())
				{
					String attr = assertion.getAttr("timeToLive");
					if(attr == null){
						continue;
					}
					
					try
					{
						long timeToLive = Long.parseLong(attr);
						// Keeps the smallest positive value. For "90", "30" and "0" in that order:
						// 90 is taken because the limit is 0, then 30 replaces it because 30 < 90,
						// and 0 is skipped. Non-numeric values are swallowed by the empty catch.
						if (timeToLive > 0 && (AdminUserCredentials.PASSWORD_LIFETIME <= 0 || timeToLive < AdminUserCredentials.PASSWORD_LIFETIME))
							AdminUserCredentials.PASSWORD_LIFETIME = timeToLive;
					}
					catch (NumberFormatException e) {}
				}
			}
	}
	
	/**
	 * Reads conf/passwordPolicy.json under the VDISTDIR directory. On success it stamps the data
	 * version, recomputes the credential limits and returns the policy. A missing file or an
	 * IOException falls through to a default PasswordPolicy without calling
	 * passwordPolicyModified, so the AdminUserCredentials limits keep their previous values.
	 */
	static PasswordPolicy loadPasswordPolicy()
	{
		File f = new File(Config.getVDir("VDISTDIR"), "conf");
		File file = new File(f, "passwordPolicy.json");
		
		if (file.exists())
		{
			FileInputStream io = null;
			try
			{
				io = new FileInputStream(file);
				PasswordPolicy policy = PasswordPolicy.load(io);
				// The data version is always set to the fixed string, whatever the file holds.
				policy.setDataVersion("7.6.2");
				passwordPolicyModified(policy);
				return policy;
			}
			catch (IOException e)
			{
				Trace.error(e);
			}
			finally
			{
				// The close happens in finally whether the load worked or not; a close failure is
				// only logged.
				if (io != null)
					try
					{
						io.close();
					}
					catch (IOException e)
					{
						Trace.error(e);
					}
			}
		}
		
		return new PasswordPolicy();
	}
	
	/**
	 * Writes the policy to a temp file in conf/tmp and only then moves it over
	 * passwordPolicy.json. The target is therefore replaced only after the full content is
	 * written, and if save throws, the move is never reached and the old file stays. The
	 * credential limits are recomputed only after the move succeeds.
	 */
	private static void savePasswordPolicyToFile(final PasswordPolicy policy) throws IOException
	{
		File f = new File(Config.getVDir("VDISTDIR"), "conf");
		File d = new File(f, "tmp");
		if (!d.exists())
			d.mkdir();
		File file = File.createTempFile("passwordPolicy", "json", d);

		FileOutputStream io = null;
		try
		{
			io = new FileOutputStream(file);
			PasswordPolicy.save(io, policy);
		}
		finally
		{
			if (io != null)
				try
				{
					io.close();
				}
				catch (IOException e)
				{
					Trace.error(e);
				}
		}
		Files.move( file.toPath(), new File(f, "passwordPolicy.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		passwordPolicyModified(policy);
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized AdminUsersService getInstance() {
		if(onlyInstance==null) {
			onlyInstance = new AdminUsersService();
		}
		return onlyInstance;
	}
	
	@Inject
	private AdminUsersService() { }

	/**
	 * Loads the adminUserStore into memory
	 */
	public static void reloadStore() {
		// A null result from loadStore leaves the current store in place. postLoad runs before the
		// new object is published, so readers under the lock never see an unprepared store.
		synchronized (adminUserStoreLock) {
			AdminUserStore loaded = adminUserController.loadStore();
			if (loaded != null) {
				loaded.postLoad();
				adminUserStore = loaded;
			}
		}
	}
	
	/**
	 * Return a copy of the currently loaded adminUserStore
	 */
	public static AdminUserStore getAdminUserStore() {
		synchronized (adminUserStoreLock) {
			// The clone is taken under the lock so the copy reflects one consistent state, and
			// callers can change it without touching the shared store.
			return (AdminUserStore) adminUserStore.clone();
		}
	}
	
	/**
	 * Check current adminUserStore version and timestamp against supplied version and timestamp 
	 * 
	 * 
	 * @param version The version to check
	 * @param timestamp The timestamp to check
	 * @return true if both version and timestamp match the current adminUserStore
	 */
	public static boolean checkAdminUserStoreVersion(int version,long timestamp) {
		synchronized (adminUserStoreLock) {
			// Both values must match. Against a store at version 4 with timestamp 1000, the call
			// (4, 999) returns false and (4, 1000) returns true.
			return (adminUserStore.getVersion()==version) && (adminUserStore.getTimestamp()==timestamp); 
		}
	}
	
	// User Methods
	
	@POST
	@EmtDisabled
	@Path("/users")
	@Consumes("application/json")
	@Produces("application/json")
    @ApiOperation("modify")
	@Summary("Create an admin user.")
	@Description("Create an admin user. The password is sent in the clear in the request body, but this will be sent over SSL. The password is encrypted before being written to the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file.")
	@ResponseCodes({
		@ResponseCode(Response.Status.CREATED),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.CREATED, responseJSONFile="user.json")
	public Response createAdminUser(AdminUserRequest createAdminUserRequest, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {

		// short-cut the admin user
		AdminUser adminUser = createAdminUserRequest.getAdminUser();
		// The caller's name, taken from the request headers, is recorded as the actor in every
		// audit record below.
		String requester = ApiUtil.getUsername(receivedHeaders);
		// A null user gives a null name, so the audit message and metadata can still be built
		// before validation rejects the request.
		String userName = adminUser != null? adminUser.getName() : null;
		
		String auditMsg = "Created new admin user '" + userName + "'";
		HashMap<String, String> auditMeta = new HashMap<String, String>();
		// The id is not assigned yet, so the new user's name is recorded under the "userID" key.
		auditMeta.put("userID", userName);

		// This check runs outside the try, so it writes its own failure audit; the catch blocks
		// below only handle throws from inside the locked section.
		if (adminUser == null || !adminUser.valid()) {

			ApiError error = new ValidationError("Invalid admin user data. Username can only contain: alphabetic characters, digits or underscore");
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1600, requester, "failure", error.getMessage(), auditMeta);
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());

		}
		try {
			// The duplicate-name check, ID generation and insert all happen under one lock. Two
			// concurrent creates with the same name therefore cannot both pass the check.
			synchronized (adminUserStoreLock) {

				// A duplicate name gives 400; the WebApplicationException catch below writes the
				// failure audit.
				if (adminUserStore.getAdminUserByName(userName)!=null) {
					ApiError error = new ValidationError("User '" + userName + "' already exists");
					Trace.error(error.getMessage());
					throw new WebApplicationException(
							Response.status(Response.Status.BAD_REQUEST)
									.entity(new ApiResponse<ApiError>(error))
									.type(MediaType.APPLICATION_JSON).build());
				}

				// There is no old password on create. If the policy rejects the password,
				// validatePassword throws GeneralSecurityException, which the generic catch turns
				// into a 500.
				validatePassword(new PasswordValidateRequest(null, createAdminUserRequest.getPassword(), userName));

				// Validate that this user's roles exist before creating it...
				checkRolesExist(adminUser.getRoles(), "create");
				// The store issues the id, and any id sent in the request body is overwritten.
				adminUser.setId(adminUserStore.generateID(AdminUserStoreDAO.EntityType.User));
				Trace.info("Adding user '" + adminUser.getName() + "' [" + adminUser.getId() + "] to admin user store");

				adminUserStore.getAdminUsers().add(adminUser);
				
				// The credential is stored under the new id, so the user must already have its id
				// before this call.
				adminUserStore.storePassword(adminUser.getId(), createAdminUserRequest.getPassword().toCharArray());
				
				// The version is incremented before propagation, so the store handed on already
				// carries the new number.
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);
				Audit.write(auditMsg, 1600, requester, "success", "", auditMeta);
				// Returns 201 with a Location made of the request path plus the new id, for
				// example .../adminusers/users/<newId>, and the created user as the body.
				return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build())
						.entity(new ApiResponse<AdminUser>(adminUser)).build();
			}
		}
		catch(WebApplicationException e){
			// Audits the failure and rethrows unchanged, so 400 and 404 responses reach the client
			// as built.
			Audit.write(auditMsg, 1600, requester, "failure", e.getMessage(), auditMeta);
			throw e;
		}
		catch(Exception e)
		{
			Trace.error(e);
			// Any other exception becomes a 500 whose message names the exception class and its
			// message.
			ApiError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1600, requester, "failure", e.getMessage(), auditMeta);
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());
		}
	}

	@GET
	@Path("/users")
	@Produces("application/json")
	@ApiOperation("read")
	@Summary("Get all admin users")
	@Description("Get all admin users")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public ApiResponse<Collection<AdminUser>> getAllAdminUsers() {
		synchronized (adminUserStoreLock) {
			// Returns the users of a clone, so the caller never iterates the live list while a
			// writer changes it.
			return new ApiResponse<Collection<AdminUser>>(((AdminUserStore) adminUserStore.clone()).getAdminUsers());
		}
	}
	
	@GET
	@Path("/users/{userID}")
	@Produces("application/json")
    @ApiOperation("read")
	@Summary("Get a particular admin user")
	@Description("Get a particular admin user")
	@Parameters({
		@Parameter(value="userID", dataType="string", required=true, description="The id of the admin user to retrieve")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public ApiResponse<AdminUser> getAdminUser(@PathParam("userID") String userID) {
		synchronized (adminUserStoreLock) {
			// adminUserStore is static; reaching it through this still reads the shared field.
			AdminUser user = this.adminUserStore.getAdminUser(userID);
			// The helper always throws a 404, so the clone below runs only for a user that was
			// found.
			if (user == null) throwAdminUserDoesNotExistException(userID);
			return new ApiResponse<AdminUser>((AdminUser) user.clone());
		}
	}
	
	@PUT
	@EmtDisabled
	@Path("/users/{userID}")
	@Consumes("application/json")
	@Produces("application/json")
    @ApiOperation("modify")
	@Summary("Updates an admin user.")
	@Description("Update an admin user's roles, or password. "
			+ "It is possible to update the user roles without updating the password, (leave out the password in the request body). "
			+ "It is possible to update the user's password only, (leave out the adminUser in the request body). It is possible to update the user's roles and password at the same time. "
			+ "The id or name of a user cannot be updated."
			+ "The password is sent in the clear in the request body, but this will be sent over SSL. The password is encrypted before being written to the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file.")
	@Parameters({
		@Parameter(value = "userID", description="The admin user to be updated")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUser.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="user.json")
	public Response updateAdminUser(@PathParam("userID") String userID, AdminUserRequest updateAdminUserRequest, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		// short-cut the admin user
		AdminUser adminUser = updateAdminUserRequest.getAdminUser();
		// A null password means the request changes only roles; a null adminUser means it changes
		// only the password.
		String newPassword = updateAdminUserRequest.getPassword();
		String requester = ApiUtil.getUsername(receivedHeaders);
		String userName = adminUser != null? adminUser.getName() : null;
		
		// Chosen up front from whether a password was sent and used by the failure audits. The
		// success paths below write their own message and event id.
		String auditMsg = "Updated " + (newPassword == null ? "roles" : "password") + " for admin user '" + userName + "'";
		int eventId = (newPassword == null ? 1602 : 1601);
		
		HashMap<String, String> auditMeta = new HashMap<String, String>();
		// Unlike create, the path id is recorded, because the user already exists.
		auditMeta.put("userID", userID);

		// Body checks run only when a user object is sent. These throws are outside the try, so
		// each writes its own failure audit.
		if(adminUser != null){

			if (!adminUser.valid()) {

				ApiError error = new ValidationError("Invalid Admin User data");
				Trace.error(error.getMessage());
				Audit.write(auditMsg, eventId, requester, "failure", error.getMessage(), auditMeta);
				throw new WebApplicationException(
						Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error))
								.type(MediaType.APPLICATION_JSON).build());

			}

			// The body id must equal the path id. A request to /users/u1 carrying id "u2" is
			// rejected with 400.
			if(adminUser.getId()==null || !adminUser.getId().equals(userID)){

				ApiError error = new ValidationError("The updated Admin User does not have id '" + userID + "'");
				Trace.error(error.getMessage());
				Audit.write(auditMsg, eventId, requester, "failure", error.getMessage(), auditMeta);
				throw new WebApplicationException(
						Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error))
								.type(MediaType.APPLICATION_JSON).build());

			}

		}
		
		try {
			synchronized (adminUserStoreLock) {
				
						AdminUser existingAdminUser = this.adminUserStore.getAdminUser(userID);
				
				if(existingAdminUser==null) throwAdminUserDoesNotExistException(userID);

				// A user's name cannot change, so a body with another name is rejected even though
				// the ids match.
				if(adminUser!=null && !existingAdminUser.getName().equals(adminUser.getName())){
					// Not allowed to update name of admin user
					ApiError error = new ValidationError("A user's name cannot be updated. Name in store is '" + existingAdminUser.getName() + "'.");
					Trace.error(error.getMessage());
					throw new WebApplicationException(
							Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error))
									.type(MediaType.APPLICATION_JSON).build());
				}
				
				boolean updated = false;
				// Compares the caller with the name in the body. When no user object is sent,
				// userName is null and the result is false.
				boolean requesterSameAsUserName = requester.equals(userName);
				// The password is validated before any change, so a rejected password leaves the
				// stored user as it was.
				if(newPassword!=null) validatePassword(adminUserStore.buildPasswordValidateRequest(existingAdminUser,null,newPassword));

				// Roles change only when a user object is sent and the caller is not that user, so
				// this path never lets a user change their own roles.
				if(adminUser!=null && !requesterSameAsUserName) {
					checkRolesExist(adminUser.getRoles(), "update");
					// The role ids of the old and new records are turned into names and compared.
					// When they are equal, nothing is replaced and updated stays false.
					Collection<String> oldRoles = adminUserStore.getRoleNamesForIds(existingAdminUser.getRoles());
					Collection<String> newRoles = adminUserStore.getRoleNamesForIds(adminUser.getRoles());
					if(!oldRoles.equals(newRoles)){
						Trace.info("Update roles for user '" + existingAdminUser.getName() + "' [" + existingAdminUser.getId() + "] in admin user store");
						// The request object replaces the stored one, so every field sent in the
						// body, not only the roles, becomes the stored user.
						adminUserStore.getAdminUsers().remove(existingAdminUser);
						adminUserStore.getAdminUsers().add(adminUser);

						auditMsg = "Updated roles for admin user '" + userName + "'";
						String auditInfo = "User roles have been updated from " + oldRoles + " to " + newRoles;
						Audit.write(auditMsg, 1601, requester, "success", auditInfo, auditMeta);
						updated = true;
					}
				} else {
					adminUser = existingAdminUser; // to avoid NPE later when creating ApiResponse entity
				}

				if(newPassword!=null){
					Trace.info("Update password for user '" + existingAdminUser.getName() + "' [" + existingAdminUser.getId() + "] in admin user store");
					auditMsg = "Updated password for admin user '" + existingAdminUser.getName() + "'";
					// The credential is stored under the path id, which the lookup above has shown
					// exists.
					adminUserStore.storePassword(userID, newPassword.toCharArray());
					Audit.write(auditMsg, 1602, requester, "success", "User password updated", auditMeta);
					updated = true;
				}
				
				// Version increment and propagation happen only when something changed. A request
				// that sends the same roles and no password returns 200 without a new store
				// version.
				if (updated) {
	            	adminUserStore.incrementVersion();
	            	adminUserController.propagateStore(adminUserStore, receivedHeaders);
	            	// kill users session as users rights have changed ....
	            	if(!requesterSameAsUserName){
			            // The target user's sessions are ended unless the callers edited
			            // themselves. When one admin changes another user's password, that user's
			            // sessions are removed.
			            SessionManager.getInstance().removeSessionBy("authentication.subject.id", existingAdminUser.getName());
	            	}
				}
				return Response.ok(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build()).entity(new ApiResponse<AdminUser>(adminUser)).build();
			}
		}
		catch(WebApplicationException e){
			// Audits with the message and event id chosen at the start, then rethrows unchanged.
			Audit.write(auditMsg, eventId, requester, "failure", e.getMessage(), auditMeta);
			throw e;
		}
		catch(Exception e)
		{
			Trace.error(e);
			ApiError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());;
			Trace.error(error.getMessage());
			Audit.write(auditMsg, eventId, requester, "failure", e.getMessage(), auditMeta);
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());
		}
	}

	@PUT
	@EmtDisabled
	@Path("/users/password")
	@Consumes("application/json")
    @Produces("application/json")
    @ApiOperation("resetpassword")
	@Summary("Reset logged-in user password.")
	@Description("Resets the password.")
	@Parameters({
		@Parameter(value = "newPassword", description = "The new password", type = Parameter.Type.body)
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response resetOwnPassword(String newPassword, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		// The account is found by the caller's own name, not by a path parameter.
		String callingUsername = ApiUtil.getUsername(receivedHeaders);

		String auditMsg = "Reset admin user'" + callingUsername + "' password" ;

		try {
			synchronized (adminUserStoreLock) {
				AdminUser adminUser = adminUserStore.getAdminUserByName(callingUsername);
				if (adminUser == null) {
					// The helper throws 404, which the WebApplicationException catch below audits.
					throwAdminUserDoesNotExistException(callingUsername);
				}
				// A null body changes nothing, writes no success audit, and still returns 204.
				if(newPassword!=null){
					// The check request is built from the stored user with no old password. A
					// policy rejection surfaces as a 500 through the generic catch.
					validatePassword(adminUserStore.buildPasswordValidateRequest(adminUser,null,newPassword));
					Trace.info("Update password for user '" + callingUsername + "' [" + adminUser.getId() + "] in admin user store");

					adminUserStore.storePassword(adminUser.getId(), newPassword.toCharArray());
					// The same order as the other writes: store the credential, increment the
					// version, then propagate.
					adminUserStore.incrementVersion();
					adminUserController.propagateStore(adminUserStore, receivedHeaders);
					Audit.write(auditMsg, 1602, callingUsername, "success", "");
				}
			}

			// Sent only after the lock has been released.
			return Response.noContent().build();
		}
		catch (WebApplicationException e){
			Audit.write(auditMsg, 1602, callingUsername, "failure", e.getMessage());
			throw e;
		}
		catch (Exception e){
			Trace.error(e);
			ApiError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1602, callingUsername, "failure", e.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());
		}

	}

	@DELETE
	@EmtDisabled
	@Path("/users/{userID}")
    @ApiOperation("modify")
	@Summary("Deletes an admin user.")
	@Description("Deletes an admin user.")
	@Parameters({
		@Parameter(value = "userID", description="The admin user to be deleted")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response deleteAdminUser(@PathParam("userID") String userID, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {

		String callingUsername = ApiUtil.getUsername(receivedHeaders);

		String auditMsg = "Deleted admin user '" + userID + "'";
		HashMap<String, String> auditMeta = new HashMap<String, String>();
		auditMeta.put("userID", userID);

		try {
			synchronized (adminUserStoreLock) {
				AdminUser existingAdminUser = this.adminUserStore.getAdminUser(userID);
				// The name is null when the id is unknown, so the audit message then reads 'null'
				// until the 404 below is thrown.
				String userName = existingAdminUser != null ? existingAdminUser.getName() : null;

				auditMsg = "Deleted admin user '" + userName + "'";

				if (existingAdminUser == null) {
					throwAdminUserDoesNotExistException(userID);
				}

				// Callers cannot delete their own account; this is compared by name.
				if (callingUsername.equals(userName)) {
					ApiError error = new ValidationError("Cannot delete self from admin user store");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
							.entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
				}

				Trace.info("Delete user '" + userName + "' [" + userID + "] from admin user store");
				Trace.debug("Removing Group locks for user: " + userID);
				// Group locks are keyed by user name and are released before the user leaves the
				// store.
				TopologyResource.getInstance().unlockGroupsForUser(userName, receivedHeaders);
				adminUserStore.getAdminUsers().remove(existingAdminUser);
				// Sessions are ended by name, the same key updateAdminUser uses.
				SessionManager.getInstance().removeSessionBy("authentication.subject.id", userName);
				// Credentials are keyed by id and removed alongside the user record.
				adminUserStore.getAdminUserCredentials().remove(userID);
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);

				Audit.write(auditMsg, 1603, callingUsername, "success", "", auditMeta);
				return Response.noContent().build();
			}
		}
		catch(WebApplicationException e){
			Audit.write(auditMsg, 1603, callingUsername, "failure", e.getMessage(), auditMeta);
			throw e;
		}
		catch(Exception e)
		{
			Trace.error(e);
			ApiError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());;
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1603, callingUsername, "failure", e.getMessage(), auditMeta);
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());
		}
	}

	// Role Methods

	@POST
	@Path("/roles")
	@EmtDisabled
    @ApiOperation("modify")
	@Consumes("application/json")
    @Produces("application/json")
	@Summary("Create an admin user role.")
	@Description("Create an admin user role.")
	@ResponseCodes({
		@ResponseCode(Response.Status.CREATED),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public Response createAdminUserRole(AdminUserRole adminUserRole, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {

		String requester = ApiUtil.getUsername(receivedHeaders);
		// Null-safe, so the audit message can be built before validation.
		String roleName = adminUserRole != null? adminUserRole.getName() : null;

		String auditMsg = "Created new admin user role '" + roleName + "'";

		// Validation runs outside the try, so it audits its own failure.
		if (!adminUserRole.valid()) {

			ApiError error = new ValidationError("Invalid role data");
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1601, requester, "failure", error.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());

		}
		try {
			synchronized (adminUserStoreLock) {

				// Names must be unique; this check and the insert below share one lock, so two
				// concurrent creates of the same name cannot both pass.
				if (adminUserStore.getAdminUserRoleByName(roleName) != null) {
					ApiError error = new ValidationError("Role '" + roleName + "' already exists");
					Trace.error(error.getMessage());
					throw new WebApplicationException(
							Response.status(Response.Status.BAD_REQUEST)
									.entity(new ApiResponse<ApiError>(error))
									.type(MediaType.APPLICATION_JSON).build());
				}

				// As for users, the store issues the id and replaces any id sent in the body.
				adminUserRole.setId(adminUserStore.generateID(AdminUserStoreDAO.EntityType.Role));
				Trace.info("Add role '" + roleName + "' [" + adminUserRole.getId() + "] to admin user store");
				adminUserStore.getAdminUserRoles().add(adminUserRole);
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);
				Audit.write(auditMsg, 1601, requester, "success", "");
				// Returns 201 with a Location of the request path plus the new role id.
				return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUserRole.getId()).build())
						.entity(new ApiResponse<AdminUserRole>(adminUserRole)).build();
			}
		}
		catch(WebApplicationException e){
			Audit.write(auditMsg, 1601, requester, "failure", e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Trace.error(e);
			ApiError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());;
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1601, requester, "failure", e.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());
		}
	}

	@GET
	@Path("/roles")
	@Produces("application/json")
    @ApiOperation("read")
	@Summary("Get all admin user roles.")
	@Description("Get all admin user roles.")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public ApiResponse<Collection<AdminUserRole>> getAllAdminUserRoles() {
		synchronized (adminUserStoreLock) {
			// Roles of a clone, so the returned collection is not the live list.
			return new ApiResponse<Collection<AdminUserRole>>(((AdminUserStore) adminUserStore.clone()).getAdminUserRoles());
		}
	}
	
	@GET
	@Path("/roles/{roleID}")
	@Produces("application/json")
    @ApiOperation("read")
	@Summary("Get a particular admin user role.")
	@Description("Get a particular admin user role.")
	@Parameters({
		@Parameter(value = "roleID", description = "The role to be returned")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUserRole.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="roles.json")
	public ApiResponse<AdminUserRole> getAdminUserRole(@PathParam("roleID") String roleID) {
		synchronized (adminUserStoreLock) {
			AdminUserRole role = adminUserStore.getAdminUserRole(roleID);
			// The helper always throws, so the clone below runs only for an existing role.
			if(role==null) throwAdminUserRoleDoesNotExistException(roleID);
			return new ApiResponse<AdminUserRole>((AdminUserRole) role.clone());
		}
	}

	@DELETE
	@EmtDisabled
	@Path("/roles/{roleID}")
    @ApiOperation("modify")
	@Summary("Deletes a role.")
	@Description("Deletes a role.")
	@Parameters({
		@Parameter(value = "roleID", description="The role to be deleted")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response deleteAdminUserRole(@PathParam("roleID") String roleID, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {

		String requester = ApiUtil.getUsername(receivedHeaders);
		// Starts with the id only; it is rebuilt with the role name once the role is found.
		String auditMsg = "Deleted admin user role [" + roleID + "]";
		try {
			synchronized (adminUserStoreLock) {
				AdminUserRole existingAdminUserRole = adminUserStore.getAdminUserRole(roleID);
				if (existingAdminUserRole == null) {
					throwAdminUserRoleDoesNotExistException(roleID);
				}
				// Scans every user's role ids, and the first user that holds the role aborts with
				// 400. If user "bob" has role id "r2", deleting "r2" fails with a message naming
				// both.
				for(AdminUser user : adminUserStore.getAdminUsers()){
					for(String roleId : user.getRoles()){
						if(roleId.equals(existingAdminUserRole.getId())) {
							// user is in role
							ApiError error = new ValidationError("Cannot delete role as user '" + user.getName() + "' [" + user.getId() +"] has role '" + existingAdminUserRole.getName() + "' [" + existingAdminUserRole.getId() + "]");
							Trace.error(error.getMessage());
							throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
									.entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
						}
					}
				}

				String roleName = existingAdminUserRole.getName();

				auditMsg = "Deleted admin user role '" + roleName + "' [" + roleID + "]";
				Trace.info("Delete role '" + roleName + "' [" + roleID + "] from admin user store");
				// Reached only when no user holds the role, so no stored user is left pointing at
				// a missing role id.
				adminUserStore.getAdminUserRoles().remove(existingAdminUserRole);
				adminUserStore.incrementVersion();
				adminUserController.propagateStore(adminUserStore, receivedHeaders);
				Audit.write(auditMsg, 1604, requester, "success", "");
				return Response.noContent().build();
			}
		}
		catch(WebApplicationException e){
			Audit.write(auditMsg, 1604, requester, "failure", e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Trace.error(e);
			ApiError error = new ServerError("Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());;
			Trace.error(error.getMessage());
			Audit.write(auditMsg, 1604, requester, "failure", e.getMessage());
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(error))
							.type(MediaType.APPLICATION_JSON).build());
		}
	}
	
	// Common methods

	/**
	 * Every role id must already exist in the store, and the first unknown one aborts the create
	 * or update with 400. An empty role list passes. Callers hold adminUserStoreLock.
	 */
	private static void checkRolesExist(Collection<String> roleIds, String action) {
		for(String roleId : roleIds) {
			// For ids ["r1","rX"] where only r1 exists, the update fails with "Cannot update user
			// as role 'rX' does not exist".
			if(adminUserStore.getAdminUserRole(roleId) == null) {
				ApiError error = new ValidationError("Cannot " + action + " user as role '" + roleId + "' does not exist");
				Trace.error(error.getMessage());
				throw new WebApplicationException(
						Response.status(Response.Status.BAD_REQUEST)
								.entity(new ApiResponse<ApiError>(error))
								.type(MediaType.APPLICATION_JSON).build());
			}
		}
	}

	/**
	 * Always throws a 404 carrying a ValidationError body and never returns normally.
	 */
	public void throwAdminUserDoesNotExistException(String userID) {

		ApiError error = new ValidationError("Admin User '" + userID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(
				Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<ApiError>(error))
						.type(MediaType.APPLICATION_JSON)
						.build());
	}
	
	/**
	 * Same as the user helper, but with the role message.
	 */
	public void throwAdminUserRoleDoesNotExistException(String roleID){

		ApiError error = new ValidationError("Admin User Role '" + roleID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(
				Response.status(Response.Status.NOT_FOUND).entity(new ApiResponse<ApiError>(error))
						.type(MediaType.APPLICATION_JSON)
						.build());
	}

	@GET
	@javax.ws.rs.Path("/version")
	@Produces("application/json")
    @ApiOperation("read")
	@Summary("Get the version of the admin user store")
	@Description("Get the admin users store")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUsersVersion.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="version.json")
	public ApiResponse<AdminUsersVersion> getVersion() {
		// Reads the store from disk through the controller rather than the in-memory copy, and
		// takes no lock.
		AdminUserStore store = adminUserController.loadStore();
		return new ApiResponse<AdminUsersVersion>(store.getAdminUsersVersion());
	}

	@GET
    @Produces("application/json")
    @ApiOperation("read")
	@Summary("Get the admin users store")
	@Description("Get the admin users store")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUserStore.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="adminuserstore.json")
	public ApiResponse<AdminUserStore> getAdminUserStoreResponse(){
		// Also a fresh load from disk, not a clone of adminUserStore.
		return new ApiResponse<AdminUserStore>(adminUserController.loadStore());
	}

	@PUT
	@EmtDisabled
	@Consumes("application/json")
    @Produces("application/json")
    @ApiOperation("modify")
	@Summary("Updates the Admin User Store on disk.")
	@Description("Updates the Admin User Store on disk. Used to replicate version across Node Managers")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=AdminUserStore.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="adminuserstore.json")
	public Response updateAdminUserStore(AdminUserStore adminUserStore, @DefaultValue("true") @QueryParam("propagateStore") boolean propagateStore, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) throws WebApplicationException {

		// A new controller is created for this call instead of using the shared static one.
		AdminUserController auc = new AdminUserController();
		// With propagateStore true, the controller's propagateStore is called; with false, the
		// store is only saved locally.
		if(propagateStore){
			auc.propagateStore(adminUserStore, receivedHeaders);
		}
		else {
			auc.saveStore(adminUserStore);
		}
		// The in-memory store is reloaded from disk so it matches what was just written. The
		// response echoes the request body, not the reloaded store.
		reloadStore();
		return Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<AdminUserStore>(adminUserStore)).build();
	}
	
	
	@POST
	@EmtDisabled
	@javax.ws.rs.Path("/strongpassword")
	@Summary("Validates if the supplied password is strong enough according to the active password policy.")
	@Description("Validates if the supplied password is strong enough according to the active password policy.")
	@Consumes("application/json")
	@Produces("application/json")
	@Returns(PasswordStatus.class)
	@HTTPExample(value=Response.Status.OK, requestJSONFile="validation-request.json", responseJSONFile="validation-response.json")
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.BAD_REQUEST),		
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
    @ApiOperation("resetpassword")
    public ApiResponse<PasswordStatus> strongPassword(final PasswordValidationRequest request, @Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) {
		// Filled in by the policy check and returned as the response body.
		PasswordStatus status = new PasswordStatus();
		String username = ApiUtil.getUsername(receivedHeaders);

		// Uses the name from the request body, since the check below has not yet confirmed it is
		// the caller.
		String auditMsg = "Reset admin user '" + request.username + "' password";

		// Only the caller's own account can be checked. A missing caller name or a different name
		// in the body falls to the 400 branch below.
		if (username != null && username.equals(request.username)) {
			try {
				// Built from the old password. validateUser throws the authentication exception
				// caught below when that password does not match.
				UsernameAuthN.UserCredentials userCredentials = new HttpBasicAuthN().newUserCredentials(request.username, request.oldPassword);
				synchronized (adminUserStoreLock) {
					
					AdminUser adminUser = adminUserStore.validateUser(userCredentials);
					// The policy read lock is taken while the store lock is held. validatePassword
					// is also only called under the store lock, so both paths take the locks in
					// the same order: store first, then policy.
					passwordPolicyLock.readLock().lock();

					try {
						// Checks the new password against the policy with both old and new
						// passwords supplied, for example for rules that compare them.
						if (passwordPolicy.validate(adminUserStore.buildPasswordValidateRequest(adminUser, request.oldPassword, request.newPassword), status)) {
							if (Trace.isDebugEnabled()) {
								status.trace(5);
							}
							// On success the failed list is cleared after the optional trace, so
							// the body shows no failures. On failure the list is kept and still
							// returned with 200.
							status.getFailed().clear();
						} else {
							Audit.write(auditMsg, 1602, username, "failure", status.getFailed().toString());						
						}
					} finally {
						passwordPolicyLock.readLock().unlock();
					}
				}

				return new ApiResponse<PasswordStatus>(status);
			} catch (FenlefenAuthNException e) {
				ApiError error = new ValidationError("Failed to verify old password");
				Trace.debug(error.getMessage());
				Audit.write(auditMsg, 1602, username, "failure", error.getMessage());
				throw new WebApplicationException(	Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
			} catch (ReflectiveOperationException e){
				Audit.write(auditMsg, 1602, username, "failure", e.getMessage());
				Trace.error(e);
				// Reflection failures inside the policy check become a 500 whose body is the
				// status gathered so far.
				throw new WebApplicationException(	Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<PasswordStatus>(status)).type(MediaType.APPLICATION_JSON).build());
			}
		} else {
			Trace.info("supplied username differs to the current user's username");
			ApiError error = new ValidationError("Supplied username differs to the current user's username");
			Audit.write(auditMsg, 1602, username, "failure", error.getMessage());
			throw new WebApplicationException(	Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse<ApiError>(error)).type(MediaType.APPLICATION_JSON).build());
		}
    }

	@PUT
	@EmtDisabled
	@javax.ws.rs.Path("/passwordpolicy")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation("passwordpolicy_modify")
    @Summary("Save password policy for admin users on disk")
    @Description("Save password policy for admin users on disk")
    @ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
    @Parameters({
		@Parameter(value = "PasswordPolicy", description = "The Password Policy parameters to store", type = Parameter.Type.body, dataType="PasswordPolicy", required=true)
    })
	@Returns(Assertions.class)
    @HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
	public Response storePasswordPolicy(PasswordPolicy passwordPolicyStore, @DefaultValue("true") @QueryParam("propagateStore") boolean propagateStore,@Context UriInfo uriInfo,
										@Context HttpHeaders receivedHeaders) throws WebApplicationException {
		// Held until the finally block, including during propagation to other nodes, so password
		// checks on this node wait for the whole update.
		passwordPolicyLock.writeLock().lock();
		Response result;
		String auditMsg, username = ApiUtil.getUsername(receivedHeaders);
		auditMsg = "Update of password policy";

		HashMap<String,String> auditMeta = new HashMap<>();
		auditMeta.put("userID",username);
		// Records this node's id and name with the policy audit.
		auditMeta.put("nodemanager",com.fenlefen.dwe.Service.getInstance().getID());
		auditMeta.put("nodemanager_name", com.fenlefen.dwe.Service.getInstance().getName());
		try {
			// The validator checks the proposed policy against the current one. A bad request gets
			// a 400 response that is returned, not thrown.
			if(passwordPolicyValidator.isConfigIncorrect(passwordPolicy, passwordPolicyStore)) {
				ApiError error = new ValidationError("The format of the password policy update request is invalid");
				Audit.write(auditMsg,1610,username,"failure", error.getMessage(),auditMeta);
				result = Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(new ApiResponse<ApiError>(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(), error.getMessage()))).build();
			} else {
				// Fan-out is allowed only on an admin node manager. Other nodes must be called
				// with propagateStore=false, which is what propagatePasswordPolicy sends.
				if (propagateStore && !NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
					ApiError error = new ValidationError("Propagate password policy can only be called on an Admin Node Manager");
					Audit.write(auditMsg,1610,username,"failure", error.getMessage(),auditMeta);
					throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(new ApiResponse<ApiError>(new ServerError(error.getMessage())))
							.type(MediaType.APPLICATION_JSON).build());
				} else {
					try {
						// Any Throwable while saving becomes a 500. The finally below still
						// releases the write lock.
						savePasswordPolicy(passwordPolicyStore, receivedHeaders, auditMeta);
					} catch (Throwable e) {
						ApiError error = new ValidationError("Failed to update password policy changes");
						Audit.write(auditMsg,1610,username,"failure", error.getMessage(),auditMeta);
						Trace.error(auditMsg, e);
						throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<ApiError>(new ServerError(error.getMessage())))
								.type(MediaType.APPLICATION_JSON).build());
					}
					if (propagateStore) {
						// savePasswordPolicy has already incremented the version, and each
						// receiving node increments it again when it saves. Sending version - 1
						// makes every node land on the same number: a policy at 4 is saved here as
						// 5 and sent as 4, and the receiver saves it as 5.
						int version = passwordPolicyStore.getVersion()-1;
						passwordPolicyStore.setVersion(version);
						propagatePasswordPolicy(passwordPolicyStore, receivedHeaders);
					}
				}
				// Returns the field, which after a successful save refers to the policy just
				// stored.
				result = Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<PasswordPolicy>(passwordPolicy)).build();
			}
		} finally {
			passwordPolicyLock.writeLock().unlock();
		}
		return result;
	}

	@GET
	@javax.ws.rs.Path("/passwordpolicy")
	@Produces("application/json")
   	@ApiOperation("read")
   	@Summary("Returns the current password policy for admin users.")
   	@Description("Returns the current password policy for admin users.")
   	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
    })
	@Returns(value=PasswordPolicy.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="passwordpolicy.json")
    public Response getPasswordPolicy() {
		passwordPolicyLock.readLock().lock();
		try {
			// The active policy is checked before it is returned; a bad config is reported as 400
			// instead of being returned.
			if(passwordPolicyValidator.isConfigIncorrect(passwordPolicy)){
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(new ApiResponse<ApiError>(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(), "Password Policy configuration is incorrect"))).build();
			} else {
				return Response.ok().entity(new ApiResponse<PasswordPolicy>(passwordPolicy)).build();
			}
		} finally {

			passwordPolicyLock.readLock().unlock();
		}
    }

	/**
	 * Propagates the PasswordPolicy store out to all Node Managers
	 */
	private static void propagatePasswordPolicy(final PasswordPolicy p, HttpHeaders receivedHeaders){
		ApiData<PasswordPolicy> storeData = new ApiData<PasswordPolicy>(p);
		// Each remote node manager gets a PUT to the same endpoint with propagateStore=false, so
		// the receivers only save and do not fan out again. The end user's authorization is
		// carried in the forwarded headers.
		for(com.fenlefen.api.topology.model.Service nodemanager : adminUserController.getRemoteNodeManagers()){
			Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), "api/adminusers/passwordpolicy", "propagateStore=false", storeData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			// A non-200 reply is only logged and the loop goes on, so the caller's response does
			// not reflect failures on other nodes.
			if(response.getStatus()!=200){
				Trace.error("Error updating password policy file version '" + p.getVersion() + "' on '" + nodemanager.getName() + "'");
				Trace.error(response.toString());
			}
		}
	}

	private static void savePasswordPolicy(PasswordPolicy policy, HttpHeaders receivedHeaders, HashMap<String,String> auditMeta) throws IOException
	{
		String description, username;
		
		// Incremented before writing, so the file and the audit both carry the new version.
		policy.incrementVersion();
		// The file write also recomputes the credential history and lifetime limits from the new
		// policy.
		savePasswordPolicyToFile(policy);

		username = auditMeta.get("userID");
		
		// Adds the new version to the metadata, which both the summary audit and the per-assertion
		// audits below reuse.
		auditMeta.put("passwordPolicyVersion", Integer.toString(policy.getVersion()));
		description = PasswordPolicyConfig.PasswordPolicyDescription + policy.toStatusText();
		Audit.write(description, 1610, username, "success", "", auditMeta);
		
		// The assertions of the current policy and of the new one are flattened into two lists.
		List<Assertion> original = new ArrayList<>();
		for (Assertions a : passwordPolicy.getAssertions())
			original.addAll(a.getAssertion());
		
		List<Assertion> toUpdate = new ArrayList<>();
		for (Assertions a : policy.getAssertions())
			toUpdate.addAll(a.getAssertion());
		
		// Sorting uses Assertion's natural order, so the per-assertion audits below come out in
		// that order.
		Collections.sort(original);
		Collections.sort(toUpdate);

        // Keeps the assertions of the new policy that have no equal in the old one. With old {A,
        // B} and new {A, B'}, only B' is audited.
        Collection<Assertion> updated =  CollectionUtils.subtract(toUpdate, original);
		
		// Must follow the diff, which reads the old field. The caller holds the write lock, so no
		// password check sees the swap half done.
		passwordPolicy = policy;

		String auditID = null;

		for(Assertion a : updated) {
			// Each changed assertion is audited under its own id; the "assertionID" entry is
			// overwritten on every pass.
			auditID = a.getId();
			auditMeta.put("assertionID", auditID);

				try {
					description = PasswordPolicyConfig.PasswordPolicyDescription + a.toStatusText();
					Audit.write(description, 1610, username, "success", "", auditMeta);
				} catch (Throwable t) {
					Audit.write(description, 1610, username, "failure", t.getMessage(), auditMeta);
				}

		}
	}

	/**
	 * Returns true or throws, never false. A policy rejection throws GeneralSecurityException
	 * carrying the failed checks, and reflection errors are wrapped the same way. Callers in this
	 * class hold adminUserStoreLock.
	 */
	boolean validatePassword(final PasswordValidateRequest request) throws GeneralSecurityException
	{
		PasswordStatus status = new PasswordStatus();

		try {
			// Taken while the caller already holds the store lock, the same order used in
			// strongPassword.
			passwordPolicyLock.readLock().lock();
			try {
				if (!passwordPolicy.validate(request, status)) {
					Trace.fatal("Setting user's password "+request.userName);
					// The failed checks are traced before they become the exception message.
					status.trace(0);
					throw new GeneralSecurityException(status.getFailed().toString());			
				}
			}finally {
				passwordPolicyLock.readLock().unlock();
			}

			return true;
		} catch (ReflectiveOperationException e){
			throw new GeneralSecurityException(e);
		}
	}

	/**
	 * Get the current AdvisoryBanner
	 */
	@GET
	@javax.ws.rs.Path("/advisorybanner")
	@ApiOperation("read")
	@Produces("application/json")
	@Returns(value=AdvisoryBanner.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="advisorybanner.json")
	public Response getAdvisoryBannerDetails(){
		AdvisoryBannerController aec = new AdvisoryBannerController();
		// Reads the banner events through a new controller on each call.
		return Response.ok(new ApiResponse<>(aec.readEvents())).build();
	}

	/**
	 * This method updates the advisory banner contents
	 *
	 * @param advisoryEvent - updated advisory event
	 * @return - the response holding the advisory event
	 */
	@PUT
	@EmtDisabled
	@javax.ws.rs.Path("/advisorybanner")
	@ApiOperation("advisorybanner_modify")
	@Consumes("application/json")
	@Produces("application/json")
	@Returns(value=AdvisoryBanner.class, isArray=true)
	@HTTPExample(value=Response.Status.OK, responseJSONFile="advisorybanner.json")
	public Response updateAdvisoryBannerDetails(AdvisoryBanner advisoryEvent, @DefaultValue("true") @QueryParam("propagate") boolean propagate, @Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders){
		// The message reflects the requested flag: enabled gives "Advisory Banner 'enabled'",
		// otherwise "Advisory Banner 'disabled'".
		String auditMsg = "Advisory Banner '" + (advisoryEvent.isBannerEnabled()? "en" : "dis") + "abled'";
		String userName = ApiUtil.getUsername(receivedHeaders);
		HashMap<String,String> auditMeta = new HashMap<String,String>();
		// The banner text is recorded with both the success and the failure audits.
		auditMeta.put("bannerText",advisoryEvent.getBannerText());
		Response result;
		// An invalid banner is not saved. It gets a 400 response that is returned, not thrown,
		// plus a failure audit.
		if(advisoryEvent.valid()){
			AdvisoryBannerController aec = new AdvisoryBannerController();
			aec.saveEvents(advisoryEvent, receivedHeaders);

			// With propagate true, the controller's propagateEvents is called after the local
			// save.
			if(propagate){
				aec.propagateEvents(advisoryEvent, receivedHeaders);
			} else {
				aec.saveEvents(advisoryEvent,receivedHeaders);
			}
			Audit.write(auditMsg, 1050, userName, "success", "", auditMeta);
			result = Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse<AdvisoryBanner>(advisoryEvent)).build();
		} else {
			String errorMsg = "Advisory Banner configuration is incorrect";
			Audit.write(auditMsg, 1050, userName, "failure", "Advisory Banner configuration is incorrect", auditMeta);
			result = Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(new ApiResponse<ApiError>(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(),"Advisory Banner configuration is incorrect"))).build();
		}
		return result;
	}
}

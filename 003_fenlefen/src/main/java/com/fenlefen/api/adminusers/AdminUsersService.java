/*
 * Serves a JSON REST resource under /adminusers for creating, reading, updating and deleting admin
 * users and roles, for changing the caller's own password, and for re-encrypting all stored
 * passwords with a new passphrase. Every request shares one static AdminUserStore, which is loaded
 * from conf/adminUsers.json when the class initializes or created empty. Each handler takes that
 * store's monitor before it reads or changes the store. Every change goes through
 * saveAdminUserStore, which raises the store version and writes the file while the lock is still
 * held. Bad input and missing entities are answered by throwing WebApplicationException with an
 * ApiResponse error and status 400 or 404; the user create, update and password handlers turn any
 * other exception into a 500.
 */
package com.fenlefen.api.adminusers;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.JSONOnDisk;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.adminusers.model.AdminUser;
import com.fenlefen.api.adminusers.model.AdminUserRequest;
import com.fenlefen.api.adminusers.model.AdminUserRole;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.common.Config;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

@Path("/adminusers")
@Singleton
@Produces(MediaType.APPLICATION_JSON)
@ApiOperation("adminusers")
public class AdminUsersService {
	/**
	 * Shared store and also the lock object for every synchronized block here; only the static
	 * block assigns it, so all blocks lock the same object.
	 */
	private static AdminUserStore adminUserStore;
	private static AdminUsersService onlyInstance;

	static {
		// Runs once at class load, before any handler can touch the store.
		adminUserStore = loadAdminUserStore();

		// If the read yields null, an empty store with a product version is created instead;
		// nothing reaches disk until the first change is saved.
		if (adminUserStore == null) {
			adminUserStore = new AdminUserStore();
			adminUserStore.setProductVersion("7.1.1");
		}

		Trace.info("Initialized admin user store. Number of users: "
				+ adminUserStore.getAdminUsers().size());
	}

	/**
	 * Returns null until the constructor has run at least once.
	 */
	public static AdminUsersService getInstance() {return onlyInstance;}

	public AdminUsersService() {
		// Each construction overwrites the reference, so getInstance returns the most recently
		// built instance.
		onlyInstance = this;
	}

	public static AdminUserStore getAdminUserStore() {
		// The caller gets the result of clone() taken under the lock, not the live store.
		synchronized (adminUserStore) {
			return (AdminUserStore) adminUserStore.clone();
		}
	}

	private static AdminUserStore loadAdminUserStore() {
		// Reads conf/adminUsers.json from the directory Config gives for VDISTDIR;
		// saveAdminUserStore writes to the same place.
		File adminUsersDir = Config.getVDir("VDISTDIR");
		adminUsersDir = new File(adminUsersDir, "conf");

		JSONOnDisk<AdminUserStore> reader = new JSONOnDisk<AdminUserStore>();
		return reader.read(adminUsersDir, "adminUsers.json", AdminUserStore.class);
	}

	private static void saveAdminUserStore(AdminUserStore adminUserStore) {
		// The caller must hold the store lock. The version is raised before writing so the file
		// carries the new number; for example, version 4 is written as 5.
		adminUserStore.setVersion(adminUserStore.getVersion() + 1);

		File adminUsersDir = Config.getVDir("VDISTDIR");
		adminUsersDir = new File(adminUsersDir, "conf");

		Trace.info("Updating adminUsers.json in dir '" + adminUsersDir.toString() + "' to version '"
				+ adminUserStore.getVersion() + "'");
		adminUserStore.write(adminUsersDir);
	}

	public static int getAdminUserStoreVersion() {
		synchronized (adminUserStore) {
			return adminUserStore.getVersion();
		}
	}

	//Public API -- users

	@Path("/users")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("modify")
	public Response createAdminUser(AdminUserRequest createAdminUserRequest,
			@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		// Checked before taking the lock: a missing adminUser or one whose valid() is false gets a
		// 400.
		if (createAdminUserRequest.getAdminUser() == null || !createAdminUserRequest.getAdminUser().valid()) {
			ApiError error = new ValidationError("Invalid admin user data");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(new ApiResponse<>(error))
					.type(MediaType.APPLICATION_JSON).build());
		}

		try {
			// The name lookup and the add below run under one lock, so two requests with the same
			// name cannot both pass the duplicate check.
			synchronized (adminUserStore) {
				AdminUser existingAdminUser = adminUserStore
						.getAdminUserByName(createAdminUserRequest.getAdminUser().getName());

				if (existingAdminUser != null) {
					ApiError error = new ValidationError("User '"
							+ createAdminUserRequest.getAdminUser().getName() + "' already exists");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
							.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
				}

				AdminUser adminUser = createAdminUserRequest.getAdminUser();

				// Throws a 400 for the first role ID the store does not hold, before any ID is
				// assigned or any user is added.
				checkRolesExist(adminUser, "create");

// Everything valid, add the user to the store and store the password
				adminUser.setId(adminUserStore.generateID(AdminUserStore.EntityType.User));

				Trace.info("Adding user '" + adminUser.getName() + "' [" + adminUser.getId()
						+ "] to admin user store");

				adminUserStore.getAdminUsers().add(adminUser);
				// The password is keyed by the new user ID, so this must come after setId.
				adminUserStore.setUserPassword(adminUser.getId(), createAdminUserRequest.getPassword());

				saveAdminUserStore(adminUserStore);

				// The Location header is the request path plus the new ID; a POST to
				// /adminusers/users whose new ID is X gets /adminusers/users/X.
				return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build())
						.entity(new ApiResponse<>(adminUser)).build();
			}
		} catch (WebApplicationException e) {
			// Rethrown unchanged so the 400s above keep their status and are not wrapped as a 500
			// below.
			throw e;
		} catch (Exception e) {
			Trace.error(e);

			// Any other failure, including one while saving, becomes a 500 whose message carries
			// the exception class and text.
			ServerError error = new ServerError(
					"Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error))
					.type(MediaType.APPLICATION_JSON).build());
		}
	}

	@Path("/users")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	public ApiResponse<Collection<AdminUser>> getAllAdminUsers() {
		synchronized (adminUserStore) {
			// The users collection is taken from a clone made under the lock, not from the live
			// store.
			return new ApiResponse<>(((AdminUserStore) adminUserStore.clone()).getAdminUsers());
		}
	}

	@Path("/users/{userID}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	public ApiResponse<AdminUser> getAdminUser(@PathParam("userID") String userID) {
		synchronized (adminUserStore) {
			AdminUser user = adminUserStore.getAdminUser(userID);
			// The helper always throws, so the code below never sees a null user.
			if (user == null)
				throwAdminUserDoesNotExistException(userID);

			return new ApiResponse<>((AdminUser) user.clone());
		}
	}

	@Path("/users/{userID}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("modify")
	public Response updateAdminUser(@PathParam("userID") String userID,
			AdminUserRequest updateAdminUserRequest, @Context UriInfo uriInfo,
			@Context HttpHeaders receivedHeaders) {
		// Either part may be absent. With both null, the request passes, nothing is saved, and a
		// 200 returns the stored user.
		AdminUser adminUser = updateAdminUserRequest.getAdminUser();
		String newPassword = updateAdminUserRequest.getPassword();

		if (adminUser != null) {
			if (!adminUser.valid()) {
				ApiError error = new ValidationError("Invalid Admin User data");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
						.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
			}

			// The body ID must match the path ID; a body with no ID, or with an ID other than the
			// one in the path, gets a 400.
			if (adminUser.getId() == null || !adminUser.getId().equals(userID)) {
				ApiError error = new ValidationError(
						"The updated Admin User does not have id '" + userID + "'");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
						.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
			}
		}

		try {
			synchronized (adminUserStore) {
				AdminUser existingAdminUser = adminUserStore.getAdminUser(userID);

				if (existingAdminUser == null)
					throwAdminUserDoesNotExistException(userID);

				// Names cannot change. existingAdminUser is non-null here because the not-found
				// helper throws.
				if (adminUser != null && !existingAdminUser.getName().equals(adminUser.getName())) {
					ApiError error = new ValidationError("A user's name cannot be updated. Name in store is '"
							+ existingAdminUser.getName() + "'.");
					Trace.error(error.getMessage());
					throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
							.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
				}

				boolean updated = false;

				if (adminUser != null) {
					Trace.info("Update roles for user '" + existingAdminUser.getName() + "' ["
							+ existingAdminUser.getId() + "] in admin user store");

					// Roles are checked before the remove, so a bad role ID leaves the stored user
					// in place.
					checkRolesExist(adminUser, "update");
					// replace the stored user with the updated one
					adminUserStore.getAdminUsers().remove(existingAdminUser);
					// The stored user is replaced wholesale by the request object, so any field
					// the request leaves out is not kept from the old entry.
					adminUserStore.getAdminUsers().add(adminUser);
					updated = true;
				} else {
					// Lets the response below return the stored user when only the password
					// changed.
					adminUser = existingAdminUser;
				}

				if (newPassword != null) {
					Trace.info("Update password for user '" + existingAdminUser.getName() + "' ["
							+ existingAdminUser.getId() + "] in admin user store");
					adminUserStore.setUserPassword(userID, newPassword);
					updated = true;
				}

				// Saving only on change keeps the store version the same for a request that
				// changes nothing.
				if (updated) {
					saveAdminUserStore(adminUserStore);
				}

				return Response.ok(uriInfo.getAbsolutePathBuilder().path(adminUser.getId()).build())
						.entity(new ApiResponse<>(adminUser)).build();
			}
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			Trace.error(e);

			ServerError error = new ServerError(
					"Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error))
					.type(MediaType.APPLICATION_JSON).build());
		}
	}

	@Path("/users/password")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("resetpassword")
	public Response resetOwnPassword(String newPassword,
			@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		// The target is the caller, named in the request headers, not a path parameter.
		String callingUsername = ApiUtil.getUsername(receivedHeaders);

		try {
			synchronized (adminUserStore) {
				AdminUser adminUser = adminUserStore.getAdminUserByName(callingUsername);

				if (adminUser == null)
					throwAdminUserDoesNotExistException(callingUsername);

				// The whole request body is the new password. A null body leaves the store
				// unchanged and still answers 200.
				if (newPassword != null) {
					Trace.info("Update password for user '" + callingUsername + "' ["
							+ adminUser.getId() + "] in admin user store");
					adminUserStore.setUserPassword(adminUser.getId(), newPassword);
					saveAdminUserStore(adminUserStore);
				}

				return Response.ok().build();
			}
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			Trace.error(e);

			ServerError error = new ServerError(
					"Unexpected exception: " + e.getClass().getName() + " : " + e.getMessage());
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse<>(error))
					.type(MediaType.APPLICATION_JSON).build());
		}
	}

	@Path("/users/{userID}")
	@DELETE
	@ApiOperation("modify")
	public Response deleteAdminUser(@PathParam("userID") String userID,
			@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		// The caller's name is needed for the self-delete check below.
		String callingUsername = ApiUtil.getUsername(receivedHeaders);

		synchronized (adminUserStore) {
			AdminUser existingAdminUser = adminUserStore.getAdminUser(userID);

			if (existingAdminUser == null) {
				throwAdminUserDoesNotExistException(userID);
			}
			// Compares by name. For example, a caller named alice asking to delete the entry whose
			// name is alice gets a 400.
			if (callingUsername.equals(existingAdminUser.getName())) {
				ApiError error = new ValidationError("Cannot delete self from admin user store");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
						.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
			}

			Trace.info("Delete user '" + existingAdminUser.getName() + "' [" + userID + "] from admin user store");

			adminUserStore.getAdminUsers().remove(existingAdminUser);

			// The user's password entry is removed by ID together with the user, and both go out
			// in one save.
			adminUserStore.getAdminUserPasswords().remove(userID);

			saveAdminUserStore(adminUserStore);

			return Response.ok().build();
		}

	}

//Public API -- roles

	@Path("/roles")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("modify")
	public Response createAdminUserRole(AdminUserRole adminUserRole, @Context UriInfo uriInfo,
			@Context HttpHeaders receivedHeaders) {
		// Validated before the lock; an invalid role gets a 400 without touching the store.
		if (!adminUserRole.valid()) {
			ApiError error = new ValidationError("Invalid role data");
			Trace.error(error.getMessage());
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(new ApiResponse<>(error))
					.type(MediaType.APPLICATION_JSON).build());
		}

		synchronized (adminUserStore) {
			// Role names are unique, so a second role with an existing name is rejected.
			AdminUserRole existingAdminUserRole = adminUserStore.getAdminUserRoleByName(adminUserRole.getName());

			if (existingAdminUserRole != null) {
				ApiError error = new ValidationError("Role '" + adminUserRole.getName() + "' already exists");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(new ApiResponse<>(error))
						.type(MediaType.APPLICATION_JSON).build());
			}

			// The role ID comes from the store, not from the request, and is assigned only after
			// the checks pass.
			adminUserRole.setId(adminUserStore.generateID(AdminUserStore.EntityType.Role));

			Trace.info("Add role '" + adminUserRole.getName() + "' [" + adminUserRole.getId() + "] to admin user store");

			adminUserStore.getAdminUserRoles().add(adminUserRole);

			saveAdminUserStore(adminUserStore);

			return Response.created(uriInfo.getAbsolutePathBuilder().path(adminUserRole.getId()).build())
					.entity(new ApiResponse<>(adminUserRole)).build();
		}
	}

	@Path("/roles")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	public ApiResponse<Collection<AdminUserRole>> getAllAdminUserRoles() {
		synchronized (adminUserStore) {
			// The roles collection is taken from a clone made under the lock, like
			// getAllAdminUsers.
			return new ApiResponse<>(((AdminUserStore) adminUserStore.clone()).getAdminUserRoles());
		}
	}

	@Path("/roles/{roleID}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	public ApiResponse<AdminUserRole> getAdminUserRole(@PathParam("roleID") String roleID) {
		synchronized (adminUserStore) {
			AdminUserRole role = adminUserStore.getAdminUserRole(roleID);
			// The helper always throws, so the clone below never runs on null.
			if (role == null)
				throwAdminUserRoleDoesNotExistException(roleID);

			return new ApiResponse<>((AdminUserRole) role.clone());
		}
	}

	@Path("/roles/{roleID}")
	@DELETE
	@ApiOperation("modify")
	public Response deleteAdminUserRole(@PathParam("roleID") String roleID,
			@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders) {
		synchronized (adminUserStore) {
			AdminUserRole existingAdminUserRole = adminUserStore.getAdminUserRole(roleID);

			if (existingAdminUserRole == null) {
				throwAdminUserRoleDoesNotExistException(roleID);
			}

			//make sure it's not in use
			for (AdminUser user : adminUserStore.getAdminUsers()) {
				for (String roleId : user.getRoles()) {
					// The first user found holding the role stops the delete with a 400 naming
					// that user and role. Nothing is removed or saved.
					if (roleId.equals(existingAdminUserRole.getId())) {
						ApiError error = new ValidationError("Cannot delete role as user '" + user.getName()
						+ "' [" + user.getId() + "] has role '" + existingAdminUserRole.getName() + "' ["
						+ existingAdminUserRole.getId() + "]");
						Trace.error(error.getMessage());
						throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
								.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
					}
				}
			}

			Trace.info("Delete role '" + existingAdminUserRole.getName() + "' [" + roleID
					+ "] from admin user store");

			// Reached only when no user lists the role's ID.
			adminUserStore.getAdminUserRoles().remove(existingAdminUserRole);

			saveAdminUserStore(adminUserStore);

			return Response.ok().build();
		}
	}

//Internal Methods

	public void reencrypt(String newPassphrase) throws GeneralSecurityException {
		try {
			Trace.info("Reencrypting user passwords in admin user store");

			// Each stored password is read and encrypted with a cipher built from the new
			// passphrase into a copy; a user with no stored password has none to encrypt. The
			// store takes the copy's passwords and is saved once after all users, so on any
			// exception it is left as it was and the exception is thrown on to the caller.
			PasswordCipher cipher = new PasswordCipher(newPassphrase);

			synchronized (adminUserStore) {
				// The clone receives the new ciphertexts while the loop reads the old passwords
				// from the live store.
				AdminUserStore reencrypted = (AdminUserStore) adminUserStore.clone();
				for (AdminUser adminUser : adminUserStore.getAdminUsers()) {
					String password = adminUserStore.getUserPassword(adminUser.getId());
					if (password == null)
						continue;

					// getBytes() with no argument uses the platform default charset; the encrypted
					// bytes are stored Base64-encoded.
					reencrypted.setUserEncryptedPassword(adminUser.getId(), Encoder
							.encode(cipher.encrypt(password.getBytes())));
				}

				// Only the password map is taken from the copy; users and roles in the live store
				// stay as they are.
				adminUserStore.setAdminUserPasswords(reencrypted.getAdminUserPasswords());
				saveAdminUserStore(adminUserStore);
			}
		} catch (Exception e) {
			Trace.error(e);
			// Logged first, then passed on to the caller unchanged.
			throw e;
		}
	}

//Helper Methods

	public void throwAdminUserDoesNotExistException(String userID) {
		// Always throws a 404. Some callers pass a user name rather than an ID, and the message
		// shows whatever was passed.
		ApiError error = new ValidationError("Admin User '" + userID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Status.NOT_FOUND)
				.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
	}

	/**
	 * Always throws a 404 naming the given role ID, so callers can treat a null lookup as
	 * unreachable after the call.
	 */
	public void throwAdminUserRoleDoesNotExistException(String roleID) {
		ApiError error = new ValidationError("Admin User Role '" + roleID + "' does not exist");
		Trace.error(error.getMessage());
		throw new WebApplicationException(Response.status(Status.NOT_FOUND)
				.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
	}

	/**
	 * Answers 400 for the first role ID of the user that the store does not hold; action ("create"
	 * or "update") names the request in the message. Callers hold the adminUserStore lock.
	 */
	private static void checkRolesExist(AdminUser adminUser, String action) {
		for (String roleId : adminUser.getRoles()) {
			if (adminUserStore.getAdminUserRole(roleId) == null) {
				ApiError error = new ValidationError("Cannot " + action + " user as role '" + roleId + "' does not exist");
				Trace.error(error.getMessage());
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
						.entity(new ApiResponse<>(error)).type(MediaType.APPLICATION_JSON).build());
			}
		}
	}

	/**
	 * Treats a null role list as empty and compares by size, then by membership of each first-list
	 * ID in the second. For example, [r1, r2] against [r2, r1] gives true, null against [] gives
	 * true, and [r1] against [r2] gives false.
	 */
	private boolean rolesEqual(AdminUser user1, AdminUser user2) {
		Collection<String> roleIds1 = user1.getRoles();
		Collection<String> roleIds2 = user2.getRoles();

		if (roleIds1 == null)
			roleIds1 = new TreeSet<>();

		if (roleIds2 == null)
			roleIds2 = new TreeSet<>();

		if(roleIds1.size() != roleIds2.size()){
			return false;
		}
		
		for (String roleId1 : roleIds1) {
			if(!roleIds2.contains(roleId1)){
				return false;
			}
		}
		
		return true;
	}
}

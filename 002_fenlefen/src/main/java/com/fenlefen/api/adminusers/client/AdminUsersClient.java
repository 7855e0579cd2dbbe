/*
 * Client wrappers for the node manager's adminusers REST resource. Each method builds a path under
 * root(), sends or accepts JSON and, where there is a body, unwraps the ApiResponse envelope to
 * return its result. The class holds no fields, so the calls are independent and can be made in
 * any order once the ConnectionContext has been given to the constructor.
 */
package com.fenlefen.api.adminusers.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.adminusers.model.PasswordValidationRequest;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.security.password.PasswordStatus;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AdminUsersClient extends NodeManagerClient {
	public AdminUsersClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}
	
	/**
	 * Every request in this class is built from this base, so it targets the adminusers path below
	 * the node manager root.
	 */
	private WebTarget root() {
		return super.path("adminusers");
	}
	
	/* HERE BE METHODS TO CALL THE NODE MANAGER APIS */

	public void resetOwnPassword(String newPassword) throws NodeManagerAPIException {
		// The new password is sent as a bare JSON string in a PUT to adminusers/users/password;
		// the caller is the user whose password changes.
		Response response = root()
				.path("users")
				.path("password")
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(newPassword));
		
		try {
			// 204 No Content
			if(response.getStatus() != 204) {
				handleError(response);
			}
		} finally {
			// Closing in finally releases the response even when handleError throws.
			response.close();
		}
	}
	
	public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
		// A GET on adminusers/version returns the store's version wrapped in an ApiResponse, and
		// only the inner result is handed back.
		ApiResponse<AdminUsersVersion> apiResponse =  root()
				.path("version")
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get(new GenericType<ApiResponse<AdminUsersVersion>> () {});
		
		AdminUsersVersion version = apiResponse.getResult();
		
		return version;
	}
	
	public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {
		ApiResponse<AdminUserStore> apiResponse =  root()
				.request()
				.accept(MediaType.APPLICATION_JSON)
				.get(new GenericType<ApiResponse<AdminUserStore>> () {});
		
		AdminUserStore store = apiResponse.getResult();
		
		return store;
	}
	
	public AdminUserStore updateAdminUserStore(AdminUserStore adminUserStore, boolean propagateStore) throws NodeManagerAPIException {
		// propagateStore is sent as the query value "true" or "false". The returned store is the
		// one the server sends back, not the object passed in.
		ApiResponse<AdminUserStore> apiResponse =  root()
				.queryParam("propagateStore", Boolean.toString(propagateStore))
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.put(Entity.json(adminUserStore), new GenericType<ApiResponse<AdminUserStore>>() {});
		
		return apiResponse.getResult();
	}
	

	public PasswordStatus strongPassword(String userName, String oldPassword, String newPassword) throws NodeManagerAPIException {
		PasswordStatus status = new PasswordStatus();
		// Any failure, including one from the REST call or envelope parsing, is rethrown as
		// NodeManagerAPIException carrying only the original message. The initial empty status is
		// therefore never returned on error.
		try {
			PasswordValidationRequest request = new PasswordValidationRequest();
			
			request.username = userName;
			request.oldPassword = oldPassword;
			request.newPassword = newPassword;
		
			ApiResponse<PasswordStatus> response = root()
				.path("strongpassword") 
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.post(Entity.json(request), new GenericType<ApiResponse<PasswordStatus>>() {});
				// On success the server's result replaces the default status, even if that result
				// is null.
				status = response.getResult();
		}
		catch (Exception e) {
			// API can return a more user appropriate exception, pass this back
			throw new NodeManagerAPIException(e.getMessage());
		}
		 
		return status;
	}
}

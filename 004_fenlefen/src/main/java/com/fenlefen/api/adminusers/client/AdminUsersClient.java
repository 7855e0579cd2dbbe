/*
 * Client for the adminusers resource of the node manager API. Each call builds a request under
 * adminusers, starting from the base target that NodeManagerClient supplies for the connection
 * context. Requests send and accept JSON. Most calls read back an ApiResponse and return only its
 * result. resetOwnPassword instead expects status 204 and hands any other status to handleError.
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
import javax.ws.rs.core.Response;

public class AdminUsersClient extends NodeManagerClient {

	public  AdminUsersClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}
	
	/**
	 * Every request starts here, so each path below is relative to adminusers.
	 */
	private WebTarget root() {
		 return super.path("adminusers");
	}

	public void resetOwnPassword(String newPassword) throws NodeManagerAPIException {
		Response response =root()
				.path("users")
				.path("password")
				.request("application/json")
				.accept("application/json")
				.put(Entity.json(newPassword));
		// Any status other than 204 is passed to handleError before the response is closed.
		if(response.getStatus()!=204) {
			handleError(response);
		}
		response.close();
	}

	public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
		// The typed get unwraps the ApiResponse body; per JAX-RS, an error status makes the client
		// throw before getResult is reached.
		ApiResponse<AdminUsersVersion> apiResponse =root()
				.path("version")
				.request()
				.accept("application/json")
				.get(new GenericType<ApiResponse<AdminUsersVersion>>() {});
		
		AdminUsersVersion version = apiResponse.getResult();

		return version;

	}

	public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {

		ApiResponse<AdminUserStore> apiResponse = root()
				.request()
				.accept("application/json")
				.get(new GenericType<ApiResponse<AdminUserStore>>() {});
		
		AdminUserStore store = apiResponse.getResult();

		return store;

	}

	public AdminUserStore updateAdminUserStore(AdminUserStore adminUserStore, boolean propagateStore) throws NodeManagerAPIException {

		// propagateStore travels as a true or false query parameter; the store returned is the one
		// the server sends back, not the argument.
		ApiResponse<AdminUserStore> apiResponse =root()
				.queryParam("propagateStore", Boolean.toString(propagateStore))
				.request("application/json")
				.accept("application/json")
				.put(Entity.json(adminUserStore),new GenericType<ApiResponse<AdminUserStore>>() {});
		
		return apiResponse.getResult();
	}

	public PasswordStatus strongPassword(String userName, String oldPassword, String newPassword) throws NodeManagerAPIException {
		PasswordStatus status = new PasswordStatus();
		// The request fields are set directly, then posted to adminusers/strongpassword. Any
		// failure, HTTP or parsing, is rethrown as NodeManagerAPIException that keeps only the
		// original message.
		try {
			PasswordValidationRequest request = new PasswordValidationRequest();
			request.username = userName;
			request.oldPassword = oldPassword;
			request.newPassword = newPassword;
			ApiResponse<PasswordStatus> response = root()
				.path("strongpassword")
				.request("application/json")
				.accept("application/json")
				.post(Entity.json(request),new GenericType<ApiResponse<PasswordStatus>>() {});
				status = response.getResult();
			
		} catch (Exception e) {
			throw new NodeManagerAPIException(e.getMessage());
		}
		return status;
	}

}

/*
 * Wraps the node manager's adminusers REST resource. Each method builds a request under the
 * inherited base path, sends and accepts JSON, and unwraps the ApiResponse envelope. The password
 * reset expects 204 No Content and passes any other status to the inherited error handling. The
 * store and version calls return the result field directly. Strong-password validation wraps any
 * failure in NodeManagerAPIException.
 */
package com.fenlefen.api.adminusers.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.adminusers.model.PasswordValidationRequest;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.security.password.PasswordStatus;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client for the administration users API.
 * 
 */

public class AdminUsersClient extends NodeManagerClient
{
  public AdminUsersClient(ConnectionContext cc) throws NodeManagerAPIException
  {
	  // The connection context goes to the base client, which supplies path and handleError.
	  super(cc);
  }
  
  private WebResource root()
  {
    // Every request here starts from this segment, for example adminusers/users/password or
    // adminusers/strongpassword.
    return super.path("adminusers");
  }
  
  public void resetOwnPassword(String newPassword) throws NodeManagerAPIException 
  {
	// The new password is sent as the raw request body of a PUT.
	ClientResponse response = root().path("users").path("password").type(
	    MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class, newPassword);
		
	// Only 204 counts as success; every other status goes to handleError.
	if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode())
	{
	  handleError(response);
	}
	// Closing releases the connection held by the ClientResponse.
	response.close();
  }

  public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException
  {
    ApiResponse<AdminUsersVersion> apiResponse =
      root()
      .path("version")
      .accept(MediaType.APPLICATION_JSON)
      .get(new GenericType<ApiResponse<AdminUsersVersion>>() {});
    // The envelope carries either a result or errors; only the result is read, so an error
    // envelope yields null.
    AdminUsersVersion version = apiResponse.getResult();
    return version;
  }
 
  public AdminUserStore getAdminUserStore() throws NodeManagerAPIException
  {
    ApiResponse<AdminUserStore> apiResponse =
      root()
      .accept(MediaType.APPLICATION_JSON)
      .get(new GenericType<ApiResponse<AdminUserStore>>() {});
    AdminUserStore store = apiResponse.getResult();
    return store;
  }
    
  public AdminUserStore updateAdminUserStore(
    AdminUserStore adminUserStore,
    boolean propagateStore) throws NodeManagerAPIException
  {
    // propagateStore travels as the query text "true" or "false"; the store is returned from the
    // response envelope.
    ApiResponse<AdminUserStore> apiResponse =
      root()
      .queryParam("propagateStore",Boolean.toString(propagateStore))
      .type(MediaType.APPLICATION_JSON)
      .accept(MediaType.APPLICATION_JSON)
      .put(new GenericType<ApiResponse<AdminUserStore>>() {}, adminUserStore);
    return apiResponse.getResult();
  }
    

  /**
   * Make a strong password validation
   * 
   * @param userName
   * @param oldPassword
   * @param newPassword
   * @return result of strong password validation
   * @throws NodeManagerAPIException
   */
  public PasswordStatus strongPassword(String userName, String oldPassword, String newPassword) throws NodeManagerAPIException
  {

    // This default is replaced by the server result on success; on failure the method throws, so
    // the default is never returned.
    PasswordStatus status = new PasswordStatus();

    try
    {
      PasswordValidationRequest request = new PasswordValidationRequest();
      request.username = userName;
      request.oldPassword = oldPassword;
      request.newPassword = newPassword;
      ApiResponse<PasswordStatus> response =
        root()
        .path("strongpassword")
        .type(MediaType.APPLICATION_JSON)
        .accept(MediaType.APPLICATION_JSON)
        .post(
          new GenericType<ApiResponse<PasswordStatus>>() {}, 
          request);
      status = response.getResult();
    }
    catch(Exception e)
    {
      // Any exception is rethrown carrying only the original message, so the cause and its stack
      // trace are not kept.
      throw new NodeManagerAPIException(e.getMessage());
    }
    
    return status;
    
  }
}

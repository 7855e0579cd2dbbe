/*
 * Implements the management client over HTTP by extending a node-manager client and building every
 * request under a "management" path beneath that client's base resource. Start, stop and status
 * send the group and service IDs as path segments and turn the string result of an ApiResponse
 * into an int. Those three methods also read an error response's body, so a failing status still
 * yields a number. The getters send GET requests and the setters send PUT requests with a "name"
 * query parameter. Each method issues one self-contained request, so calls need no particular
 * order.
 */
package com.fenlefen.api.management.client;

import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;

import javax.ws.rs.core.MediaType;

/**
 * Client API for interacting with the management service
 *
 */
public class ManagementClient extends NodeManagerClient implements IManagementClient
{
  public ManagementClient(ConnectionContext cc) throws NodeManagerAPIException {
    super(cc);
    // Runs after the super constructor so the timeouts apply to the client that constructor set
    // up.
    configureClient();
  }

  private void configureClient() {
    setConnectTimeout(60000);
    // The read timeout is ten times the connect timeout (600000 versus 60000), so a slow start or
    // stop can answer long after the connection is made.
    setReadTimeout(10*60000);
  }

  private WebResource root() {
    // Each call returns a fresh resource for the "management" segment, so the path segments added
    // by one request are not carried into the next.
    return super.path("management");
  }

  @Override
  public int start(String groupID, String serviceID) {
    int result;
    try {
        // Sends POST management/start/{groupID}/{serviceID}, for example management/start/g1/s1
        // for groupID "g1" and serviceID "s1".
        ApiResponse<String> apiResponse = root()
                .path("start")
                .path(groupID)
                .path(serviceID)
                .accept(MediaType.APPLICATION_JSON)
                .post(new GenericType<ApiResponse<String>>() {});
        // The result must be a numeric string; otherwise Integer.parseInt throws
        // NumberFormatException to the caller.
        result = Integer.parseInt(apiResponse.getResult());
    }
    catch (UniformInterfaceException exp) {
        // Jersey throws UniformInterfaceException for a non-success status, so the code code is
        // read from that response's ApiResponse body instead, letting start report the server's
        // own code rather than fail.
        result = Integer.parseInt((exp.getResponse().getEntity(new GenericType<ApiResponse<String>>() {})).getResult());
    }
    return result;
    
  }
 
  @Override
  public int status(String groupID, String serviceID) {
    int result;
    try {   
      // Unlike start and stop, status uses GET, so it only reads state.
      ApiResponse<String> apiResponse = root()
            .path("status")
            .path(groupID)
            .path(serviceID)
            .accept(MediaType.APPLICATION_JSON)
            .get(new GenericType<ApiResponse<String>>() {});
      result = Integer.parseInt(apiResponse.getResult());
    }
    catch (UniformInterfaceException exp) {
      result = Integer.parseInt((exp.getResponse().getEntity(new GenericType<ApiResponse<String>>() {})).getResult());
    }
    return result;
  }
  
  @Override
  public int stop(String groupID, String serviceID) {
    int result;
    try {   
      ApiResponse<String> apiResponse = root()
              .path("stop")
              .path(groupID)
              .path(serviceID)
              .accept(MediaType.APPLICATION_JSON)
              .post(new GenericType<ApiResponse<String>>() {});
      result = Integer.parseInt(apiResponse.getResult());
    }
    catch (UniformInterfaceException exp) {
      result = Integer.parseInt((exp.getResponse().getEntity(new GenericType<ApiResponse<String>>() {})).getResult());
    }
    return result;
  }
  
  public String getServiceName() {
      // No UniformInterfaceException is caught in the getters, so a non-success status reaches the
      // caller as that exception.
      ApiResponse<String> apiResponse = root()
              .path("servicename")
              .accept(MediaType.APPLICATION_JSON)
              .get(new GenericType<ApiResponse<String>>() {});
      return apiResponse.getResult();
  }
  
  public String getGroupName() {
      ApiResponse<String> apiResponse = root()
              .path("groupname")
              .accept(MediaType.APPLICATION_JSON)
              .get(new GenericType<ApiResponse<String>>() {});
      return apiResponse.getResult();
    }
  
  public String getServiceType() {
      ApiResponse<String> apiResponse = root()
              .path("servicetype")
              .accept(MediaType.APPLICATION_JSON)
              .get(new GenericType<ApiResponse<String>>() {});
      return apiResponse.getResult();
  }
  
  public String getServiceVersion() {
      ApiResponse<String> apiResponse = root()
              .path("serviceversion")
              .accept(MediaType.APPLICATION_JSON)
              .get(new GenericType<ApiResponse<String>>() {});
      return apiResponse.getResult();
  }
  
  public String getDomainId() {
      ApiResponse<String> apiResponse = root()
              .path("domainid")
              .accept(MediaType.APPLICATION_JSON)
              .get(new GenericType<ApiResponse<String>>() {});
      return apiResponse.getResult();
  }
  
  public boolean setServiceName(String name) { 
      ApiResponse<String> apiResponse = root()
              .path("servicename")
              .queryParam("name", name)
              .accept(MediaType.APPLICATION_JSON)
              .put(new GenericType<ApiResponse<String>>() {});
      // Succeeds only if the server echoes back exactly the requested name; a differing or
      // case-changed result returns false.
      return (apiResponse.getResult().compareTo(name) == 0);
  }
  
  public boolean setGroupName(String name) {
      ApiResponse<String> apiResponse = root()
              .path("groupname")
              .queryParam("name", name)
              .accept(MediaType.APPLICATION_JSON)
              .put(new GenericType<ApiResponse<String>>() {});
      // Same exact-echo check as setServiceName, comparing the returned group name with the
      // requested one.
      return (apiResponse.getResult().compareTo(name) == 0);
  }
}

/*
 * Sends JSON requests to a named service through the "router" path of a node manager connection,
 * and wraps typed topology and admin-user-store calls around them. The get, put and post methods
 * build the URL as router/service/{serviceID}/{resourcePath} under the base resource from
 * NodeManagerClient.path. They rethrow any transport exception as a NodeManagerAPIException that
 * names the request URI. Each typed method rejects a null node ID, sends the request, passes a
 * non-200 response to the inherited handleError, reads an ApiResponse of the expected type, closes
 * the response and returns its result. Updates turn the object into a JSON string with JSONOnDisk
 * and send it by PUT with query flags.
 */
package com.fenlefen.api.router.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.domain.rbac.AdminUsersVersion;

import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class RouterClient extends NodeManagerClient 
{

  public RouterClient(ConnectionContext cc) throws NodeManagerAPIException{
    super(cc);
  }

  /**
   * Every request built by this client starts from the "router" segment appended to the
   * superclass's base resource.
   */
  private WebResource root() {
    return super.path("router");
  }
  
  /**
   * Query parameters are appended as given, and only a JSON reply is accepted. Any exception,
   * checked or runtime, is wrapped with the full ASCII URI so the failing request can be
   * identified.
   */
  public ClientResponse get(String serviceID, String resourcePath, MultivaluedMap<String,String> params) throws NodeManagerAPIException{
   WebResource resource = root().path("service").path(serviceID).path(resourcePath).queryParams(params); 
   try {
     return resource.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
   } catch (Exception e){
     throw new NodeManagerAPIException("failed processing request '" + resource.getURI().toASCIIString() + "'", e);
   }
  }
  
  /**
   * The content is sent unchanged as the JSON body, so callers must pass text that is already
   * serialized.
   */
  public ClientResponse put(String serviceID, String resourcePath, String content, MultivaluedMap<String,String> params) throws NodeManagerAPIException{
    WebResource resource = root().path("service").path(serviceID).path(resourcePath).queryParams(params);
    try {
      return resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(ClientResponse.class, content);
    } catch (Exception e){
      throw new NodeManagerAPIException("failed processing request '" + resource.getURI().toASCIIString() + "'", e);
    }
  }

  /**
   * Unlike get and put, post takes no query parameters.
   */
  public ClientResponse post(String serviceID, String resourcePath, String content) throws NodeManagerAPIException{
    WebResource resource = root().path("service").path(serviceID).path(resourcePath);
    try {
      return resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, content);
    } catch (Exception e){
      throw new NodeManagerAPIException("failed processing request '" + resource.getURI().toASCIIString() + "'", e);
    }
  }

  public Topology getTopology(String nodeID) throws NodeManagerAPIException {
    if (nodeID == null) throw new NodeManagerAPIException("cannot get topology for (nil) node manager");
    // The empty case-insensitive map adds no query string to the request.
    ClientResponse nmResponse = get(nodeID, "api/topology", new StringKeyIgnoreCaseMultivaluedMap());
    // Only status 200 counts as success; any other status is handed to handleError before the body
    // is read.
    if (nmResponse.getStatus() != 200) super.handleError(nmResponse);
    // The anonymous GenericType subclass keeps the full generic type ApiResponse<Topology> at
    // runtime, so Jersey can deserialize the nested result.
    ApiResponse<Topology> topologyResp = nmResponse.getEntity(new GenericType<ApiResponse<Topology>>(){});
    Topology remoteTopology = topologyResp.getResult();
    // The response is closed only after its entity has been read, which releases the underlying
    // connection.
    nmResponse.close();
    return remoteTopology;
  }

  /**
   * Follows the same path as getTopology, but against api/topology/version, and yields only the
   * version object.
   */
  public TopologyVersion getTopologyVersion(String nodeID) throws NodeManagerAPIException {

    if (nodeID == null) {
      throw new NodeManagerAPIException("cannot get topology for (nil) node manager");
    }

    ClientResponse nmResponse = get(
      nodeID,
      "api/topology/version",
      new StringKeyIgnoreCaseMultivaluedMap()
    );

    if (nmResponse.getStatus() != 200) {
      super.handleError(nmResponse);
    }

    ApiResponse<TopologyVersion> topologyVersionResp = nmResponse.getEntity(
      new GenericType<ApiResponse<TopologyVersion>>() {}
    );
    TopologyVersion remoteVersion = topologyVersionResp.getResult();
    nmResponse.close();
    return remoteVersion;
  }

  /**
   * This overload always sends propagateTopology as false.
   */
  public Topology updateTopology(String nodeID, Topology topology, boolean detectConflict,  boolean commit) throws NodeManagerAPIException {
    return updateTopology(nodeID, topology, detectConflict, commit, false);
  }
  public Topology updateTopology(String nodeID, Topology topology, boolean detectConflict,  boolean commit, boolean propagateTopology) throws NodeManagerAPIException {
    if (nodeID == null) throw new NodeManagerAPIException("cannot update topology for (nil) node manager");
    MultivaluedMap<String,String> params = new StringKeyIgnoreCaseMultivaluedMap();
    // Each flag is sent as the string "true" or "false". For example, detectConflict=true and
    // commit=false give detectConflict=true, commit=false and propagateTopology=false as query
    // parameters.
    params.add("detectConflict", new Boolean(detectConflict).toString());
    params.add("commit", new Boolean(commit).toString());
    params.add("propagateTopology", new Boolean(propagateTopology).toString());
    // JSONOnDisk is used here only to render the topology as a string; nothing is written to disk
    // on this path.
    JSONOnDisk<Topology> writer = new JSONOnDisk<Topology>();
    try {
      ClientResponse nmResponse = put(nodeID, "api/topology", writer.asString(topology), params);
      if (nmResponse.getStatus() != 200) super.handleError(nmResponse);
      ApiResponse<Topology> topologyResp = nmResponse.getEntity(new GenericType<ApiResponse<Topology>>(){});
      Topology returnTopology = topologyResp.getResult();  
      nmResponse.close();
      return returnTopology;
    } catch (IOException e) {
      throw new NodeManagerAPIException("failed updating topology for node manager id '" + nodeID + "'", e);
    }
  }

  /**
   * Follows the same GET, status check, unwrap and close sequence as getTopology, against
   * api/adminusers.
   */
  public AdminUserStore getAdminUserStore(String nodeID) throws NodeManagerAPIException {
    if (nodeID == null) throw new NodeManagerAPIException("cannot get Admin User Store for (nil) node manager");
    ClientResponse nmResponse = get(nodeID, "api/adminusers", new StringKeyIgnoreCaseMultivaluedMap());
    if (nmResponse.getStatus() != 200) super.handleError(nmResponse);
    ApiResponse<AdminUserStore> apiResponse = nmResponse.getEntity(new GenericType<ApiResponse<AdminUserStore>>(){});
    AdminUserStore returnStore = apiResponse.getResult();
    nmResponse.close();
    return returnStore;
  }

  /**
   * Reads only the version of the admin user store from api/adminusers/version.
   */
  public AdminUsersVersion getAdminUsersVersion(String nodeID) throws NodeManagerAPIException {
    if (nodeID == null) throw new NodeManagerAPIException("cannot get Admin User Store for (nil) node manager");
    ClientResponse nmResponse = get(nodeID, "api/adminusers/version", new StringKeyIgnoreCaseMultivaluedMap());
    if (nmResponse.getStatus() != 200) super.handleError(nmResponse);
    ApiResponse<AdminUsersVersion> apiResponse = nmResponse.getEntity(new GenericType<ApiResponse<AdminUsersVersion>>(){});
    AdminUsersVersion version = apiResponse.getResult();
    nmResponse.close();
    return version;
  }


  public AdminUserStore updateAdminUserStore(String nodeID, AdminUserStore adminUserStore) throws NodeManagerAPIException {
    if (nodeID == null) throw new NodeManagerAPIException("cannot update Admin User Store for (nil) node manager");
    MultivaluedMap<String,String> params = new StringKeyIgnoreCaseMultivaluedMap();
    // Always sends propagateStore=false; unlike updateTopology, callers have no way to change this
    // flag.
    params.add("propagateStore", "false");
    JSONOnDisk<AdminUserStore> writer = new JSONOnDisk<AdminUserStore>();
    try {
      ClientResponse nmResponse = put(nodeID, "api/adminusers", writer.asString(adminUserStore), params);
      if (nmResponse.getStatus() != 200) super.handleError(nmResponse);
      ApiResponse<AdminUserStore> apiResponse = nmResponse.getEntity(new GenericType<ApiResponse<AdminUserStore>>(){});
      AdminUserStore returnStore = apiResponse.getResult();
      nmResponse.close();
      return returnStore;
    } catch (IOException e) {
      throw new NodeManagerAPIException("failed updating Admin User Store for node manager id '" + nodeID + "'", e);
    }
  }

}

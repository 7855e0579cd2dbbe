/*
 * Performs the same domain operations against another service by sending HTTP requests through the
 * RouterService singleton, addressed by the target service's id. Reads are GETs on api paths, and
 * their ApiResponse bodies are deserialized by ApiUtil. Writes are PUTs that pass
 * propagate...=false query arguments. A topology update follows the same order as the local
 * variant: diff against the target's topology, create and update disk groups with PUTs, then PUT
 * the topology with commit=false and again with commit=true. Failures are handled differently per
 * method: most reads throw NodeManagerAPIException carrying the remote errors, topology and group
 * settings writes go through ApiUtil, and the admin users version lookup returns null.
 */
package com.fenlefen.api.domain.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyDiff;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.groupsettings.GroupSettings;
import com.fenlefen.groupsettings.GroupSettingsVersion;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RemoteDomainService implements DomainService {

	/**
	 * Its id routes every request, and its name and id label traces and error messages.
	 */
	private Service targetService;

	public RemoteDomainService(Service targetService) {
		this.targetService = targetService;
	}

	@Override
	public AdminUserStore updateAdminUserStore(AdminUserStore store) throws NodeManagerAPIException {
		String url = "api/adminusers";
		ApiData<AdminUserStore> storeData = new ApiData<AdminUserStore>(store);
		// the remote Node Manager must not propagate the store any further
		Response response = routerServicePut(url, "propagateStore=false", storeData);
		// Any status other than 200 throws through handleError, so the body below is parsed only
		// after a success.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			handleError(response);
		}
		try {
			// Deserializes the ApiResponse envelope and returns its AdminUserStore result. An
			// IOException while reading becomes NodeManagerAPIException naming the url and the
			// target id.
			return ApiUtil.getApiResponseResult(response,new TypeReference<ApiResponse<AdminUserStore>>(){}, AdminUserStore.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error putting '" + url + "' for '" + targetService.getId() + "\"", e);
		}

	}

	@Override
	public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {
		String url = "api/adminusers";
		Response response = routerServiceGet(url);
		if (response.getStatus() != Response.Status.OK.getStatusCode()){
			throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
		}
		try {
			return ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<AdminUserStore>>(){}, AdminUserStore.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error reading '" + url + "' for '" + targetService.getId() + "\"", e);
		}
	}

	@Override
	public AdminUsersVersion getAdminUsersVersion(AdminUserStore store) throws NodeManagerAPIException {
		// Makes no remote call and copies version and timestamp from the given store.
		return new AdminUsersVersion(store.getVersion(), store.getTimestamp());
	}

	@Override
	public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
		// Unlike the other reads, this does not throw. A non-200 status or an unreadable body
		// leaves the result null, and a parse error is only traced, so callers must handle null.
		AdminUsersVersion auv = null;
		Response response = routerServiceGet("api/adminusers/version");
		if(response.getStatus()==Response.Status.OK.getStatusCode()){
			try {
				auv = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<AdminUsersVersion>>(){}, AdminUsersVersion.class);
			} catch (IOException e) {
				Trace.error("IOException reading admin users version for '" + targetService.getId() + "\"" + e.getMessage());
			}
		}
		return auv;
	}

  /**
   * The diff baseline is fetched from the target with getTopology, so a failed read throws before
   * any group or topology change is sent.
   */
  @Override
  public Topology updateTopology(Topology newTopology) throws NodeManagerAPIException {

  	// Compare against the target's current topology
  	TopologyDiff diff = new TopologyDiff(getTopology(),newTopology);

    // Create any new groups
    for (String id : diff.getGroupsToAdd())
			createGroup(newTopology.getGroup(id));

		// Update any modified groups
		for (String id : diff.getGroupsToModify())
			updateGroup(newTopology.getGroup(id));

    // Then set topology on target
    Topology updatedTopology = setRemoteTopology(newTopology);

    // Only commit once the set call has succeeded; a failure during set throws before any commit
    Trace.info("DomainStatus pushLatestTopology commit pending for " + targetService.getName() + " (" + targetService.getId() + ")");
    // Resends newTopology with commit=true, so the value returned is the commit response and the
    // set response is discarded.
    updatedTopology = commitRemoteTopology(newTopology);
    Trace.info("DomainStatus pushLatestTopology commit complete for " + targetService.getName() + " (" + targetService.getId() + ")");


    return updatedTopology;
  }

  @Override
	public Topology getTopology() throws NodeManagerAPIException {
		// A non-200 status throws with the remote errors, and a 200 with an unreadable body throws
		// naming the url.
		String url = "api/topology";
		Response response = routerServiceGet(url);
		if (response.getStatus() != Response.Status.OK.getStatusCode()){
			throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
		}
		try {
			return ApiUtil.getApiResponseResult(response,new TypeReference<ApiResponse<Topology>>(){}, Topology.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error reading '" + url + "' for '" + targetService.getId() + "\"", e);
		}
	}

	@Override
	public TopologyVersion getTopologyVersion() throws NodeManagerAPIException {
		// Asks the target's version endpoint directly rather than fetching the whole topology.
		Response response = routerServiceGet("api/topology/version");
		if (response.getStatus() != Response.Status.OK.getStatusCode()){
			throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
		}
		try {
			return ApiUtil.getApiResponseResult(response,new TypeReference<ApiResponse<TopologyVersion>>(){}, TopologyVersion.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error reading topology version for '" + targetService.getId() + "\"", e);
		}
	}

	@Override
	public TopologyVersion getTopologyVersion(Topology topology) throws NodeManagerAPIException {
		// Makes no remote call and copies version and timestamp from the given topology.
		return new TopologyVersion(topology.getVersion(), topology.getTimestamp());
	}

	@Override
  public GroupSettings updateGroupSettings(GroupSettings groupSettings)  throws NodeManagerAPIException{

    // Builds the PUT inline rather than through routerServicePut, with propagateStore=false as for
    // the admin user store.
    Response response = RouterService.getInstance().processServicePut(targetService.getId(), "api/deployment/groupsettings",
        "propagateStore=false",
        new ApiData(groupSettings),
        ApiUtil.createDefaultHeaders());
    // Any non-200 status goes to ApiUtil with a message naming the target, and the body is parsed
    // only after a 200.
    if (response.getStatus() != Response.Status.OK.getStatusCode()){
      ApiUtil.throwWebApplicationException(response, "Failed to update the Node Manager group settings on remote Node Manager '" + targetService.getName() + "' '" + targetService.getId() +
        "'. . Please ensure Node Manager is running." +
        " Remote Node Manager returned HTTP status: " + response.getStatus() +
        ". Remote Node Manager error details: ");
    }

    try {
      return ApiUtil.getApiResponseResult(response,new TypeReference<ApiResponse<GroupSettings>>(){}, GroupSettings.class);
    } catch (IOException e) {
      throw new NodeManagerAPIException("Error updating topology for '" + targetService.getId() + "\"", e);
    }

 }

  @Override
  public GroupSettings getGroupSettings() throws NodeManagerAPIException{
    Response response = routerServiceGet("api/deployment/groupsettings");
    if (response.getStatus() != Response.Status.OK.getStatusCode()){
      throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
    }
    try {
      return ApiUtil.getApiResponseResult(response,new TypeReference<ApiResponse<GroupSettings>>(){}, GroupSettings.class);
    } catch (IOException e) {
      throw new NodeManagerAPIException("Error reading group settings for " + targetService.getId() + "\"", e);
    }
  }

  @Override
  public GroupSettingsVersion getGroupSettingsVersion() throws NodeManagerAPIException{
    // Same pattern as the other reads: a non-200 status throws with the remote errors, and an
    // unreadable body throws naming the target.
    Response response = routerServiceGet("api/deployment/groupsettings/version");
    if (response.getStatus() != Response.Status.OK.getStatusCode()){
      throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
    }
    try {
      return ApiUtil.getApiResponseResult(response,new TypeReference<ApiResponse<GroupSettingsVersion>>(){}, GroupSettingsVersion.class);
    } catch (IOException e) {
      throw new NodeManagerAPIException("Error reading group settings version for '" + targetService.getId() + "\"", e);
    }
  }


  /*** Private Utilities and Aliases ***/
  private Response routerServiceGet(String url) {
		// Sends a GET with no query arguments and the default headers. The response is returned
		// unchecked, and every caller inspects its status.
		Response response = RouterService.getInstance().processServiceGet(targetService.getId(), url,
				null,
				ApiUtil.createDefaultHeaders());
		return response;
	}

	private void createGroup(Group g) throws NodeManagerAPIException {
		routerServiceGroupAction(g, "create");
	}

	private void updateGroup(Group g) throws NodeManagerAPIException {
		routerServiceGroupAction(g, "update");
	}

	private void routerServiceGroupAction(Group g, String action) throws NodeManagerAPIException {
		// The verb drops the action's last letter and adds "ing", so "create" logs as "creating"
		// and "update" as "updating".
		Trace.info(action.substring(0, action.length() - 1) + "ing group '" + g.getId() + "' on '" + targetService.getId() + "'");
		String path = "api/topology/diskinstance/group/" + g.getId();
		// The name is URL-encoded in UTF-8 so spaces or ampersands stay inside one argument; for
		// example, "a b" becomes name=a+b.
		String args = "name=" + URLEncoder.encode(g.getName(), StandardCharsets.UTF_8);
		// Only creation adds create=true, so an update sends just the name.
		if (action.equals("create")) {
			args += "&create=true";
		}
		// The PUT body is an empty string, because the group id travels in the path and the name
		// in the query.
		Response response = RouterService.getInstance().processServicePut(targetService.getId(), path, args, "", ApiUtil.createDefaultHeaders());
		// Only 204 No Content counts as success.
		if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()){
			throw new NodeManagerAPIException("Could not " + action + " group '" + g.getId() + "' on '" + targetService.getName() + "'");
		}
	}

	/**
	 * Sends a PUT with the given query arguments, wrapped content and default headers, and leaves
	 * status checks to the caller.
	 */
	private Response routerServicePut(String url, String args, ApiData<?> content) {
		Response response = RouterService.getInstance().processServicePut(targetService.getId(), url,
				args,
				content,
				ApiUtil.createDefaultHeaders());
		return response;
	}

	/**
	 * Sends a DELETE with the given query arguments and default headers, returning the raw
	 * response.
	 */
	private Response routerServiceDelete(String url, String args) {
		Response response = RouterService.getInstance().processServiceDelete(targetService.getId(), url,
				args,
				ApiUtil.createDefaultHeaders());
		return response;
	}

	/**
	 * Always throws, carrying the remote error details extracted from the response.
	 */
	private void handleError(Response response) throws NodeManagerAPIException {
		throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
	}

  /**
   * Set and commit differ only in the commit value placed in the query string.
   */
  private Topology setRemoteTopology(Topology newTopology) throws NodeManagerAPIException {
		return putRemoteTopology(newTopology,false);
	}

	private Topology commitRemoteTopology(Topology newTopology) throws NodeManagerAPIException {
		return putRemoteTopology(newTopology,true);
	}

	private Topology putRemoteTopology(Topology newTopology, boolean commit) throws NodeManagerAPIException {
		ApiData<Topology> topologyData = new ApiData<Topology>(newTopology);

		// Do PUT to remote host
		String url = "api/topology";
		// The query keeps the target from propagating further and carries the commit value; for
		// example, the set step sends propagateTopology=false&detectConflict=true&commit=false.
		Response response = RouterService.getInstance().processServicePut(
			targetService.getId(), url, "propagateTopology=false&detectConflict=true&commit="+commit, topologyData, ApiUtil.createDefaultHeaders());
		// Only 200 counts as success. A 409 is rethrown as a WebApplicationException wrapping the
		// same response so the conflict status survives up the stack, and any other status goes to
		// ApiUtil with a message naming propagate or commit.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			//if we get a 409conflict, then translate to a WebapplicationException in order to get 409 all the way thru the stack
			if (response.getStatus() == Response.Status.CONFLICT.getStatusCode() ) {
				throw  new WebApplicationException(response);
			} else {
				ApiUtil.throwWebApplicationException(response, "Failed to " + ((commit)?"commit":"propagate") + " topology updates to remote Node Manager '" + targetService.getName() + "' '" + targetService.getId() +
					  "'. Please ensure Node Manager is running." +
					  " Remote Node Manager returned HTTP status: " + response.getStatus() +
					  ". Remote Node Manager error details: ");
			}
		}
		try {
			// The target's stored topology is returned, deserialized from the ApiResponse body,
			// and a read failure becomes NodeManagerAPIException naming the target.
			return ApiUtil.getApiResponseResult(response,new TypeReference<ApiResponse<Topology>>(){}, Topology.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error updating topology for '" + targetService.getId() + "\"", e);
		}
	}


}

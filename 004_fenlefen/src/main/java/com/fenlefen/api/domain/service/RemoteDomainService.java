/*
 * Applies domain operations to another Node Manager by sending REST calls through RouterService,
 * each addressed by the target service's id with paths under api/. Reads of the admin-users store,
 * topology and topology version require status 200 and parse the body with
 * ApiUtil.getApiResponseResult, turning parse IOExceptions into NodeManagerAPIException. Writes
 * pass propagateStore=false or propagateTopology=false. updateTopology follows the same steps as
 * the local service: diff, create or update disk groups, then put the topology with commit false
 * and again with commit true.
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
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RemoteDomainService implements DomainService {
	/**
	 * The remote Node Manager that every request is routed to; its id addresses the router calls,
	 * and its name and id appear in messages.
	 */
	private Service targetService;

	public RemoteDomainService(Service targetService){
		this.targetService = targetService;
	}
	
	/**
	 * A non-200 status throws through handleError before parsing, so the parse only ever sees a
	 * success response.
	 */
	@Override
	public AdminUserStore updateAdminUserStore(AdminUserStore store)
			throws NodeManagerAPIException {
		String url = "api/adminusers";
		ApiData<AdminUserStore> storeData = new ApiData<AdminUserStore>(store);
		Response response = routerServicePut(url, "propagateStore=false", storeData);
		
		if (response.getStatus() != 200) {
			handleError(response);
		}
		try {
			return ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<AdminUserStore>>(){}, AdminUserStore.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error putting '"+url+"' for '"+this.targetService.getId()+'"', e);
		}
	}

	@Override
	public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {
		String url = "api/adminusers";
		Response response = routerServiceGet(url);
		if (response.getStatus() != 200) {
			throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
		}
		try {
			return ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<AdminUserStore>>(){}, AdminUserStore.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error reading '"+url+"' for '"+this.targetService.getId()+'"', e);
		}
	}

	@Override
	public AdminUsersVersion getAdminUsersVersion(AdminUserStore store) throws NodeManagerAPIException {
		return new AdminUsersVersion(store.getVersion(), store.getTimestamp());
	}
	
	/**
	 * Unlike getTopologyVersion, this never throws for a remote failure: a non-200 status, or a
	 * parse IOException that is only logged, both return null, so callers must check for null.
	 */
	@Override
	public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
		AdminUsersVersion auv=null;
		Response response = this.routerServiceGet("api/adminusers/version");
		if(response.getStatus()==200) {
			try {
				auv = ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<AdminUsersVersion>>(){}, AdminUsersVersion.class);
			} catch (IOException e) {
				Trace.error("IOException reading admin users version for '"+this.targetService.getId()+'"'+e.getMessage());
			}
		}
		
		return auv;
	}

	/**
	 * Group writes run before the topology puts, so a failing group stops the update before the
	 * topology is touched; the returned topology is the one from the commit call.
	 */
	@Override
	public Topology updateTopology(Topology newTopology) throws NodeManagerAPIException {
		TopologyDiff diff = new TopologyDiff(getTopology(), newTopology);
		
		for(String id : diff.getGroupsToAdd()) {
			createGroup(newTopology.getGroup(id));
		}
		
		for(String id : diff.getGroupsToModify()) {
			updateGroup(newTopology.getGroup(id));
		}
		
		Topology updatedTopology = setRemoteTopology(newTopology);
		
		Trace.info("DomainStatus pushLatestTopology commit pending for " + this.targetService.getName() + " (" + this.targetService.getId() + ")");
		
		updatedTopology = commitRemoteTopology(newTopology);
		
		Trace.info("DomainStatus pushLatestTopology commit complete for " + this.targetService.getName() + " (" + this.targetService.getId() + ")");
		
		return updatedTopology;
	}
	
	@Override
	public Topology getTopology() throws NodeManagerAPIException {
		String url = "api/topology";
		Response response = routerServiceGet(url);

		if (response.getStatus() != 200) {
			throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
		}
		try {
			return ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<Topology>>(){}, Topology.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error reading '"+url+"' for '"+this.targetService.getId()+'"', e);
		}
	}

	/**
	 * Reads only the version endpoint, so the whole topology is not transferred.
	 */
	@Override
	public TopologyVersion getTopologyVersion() throws NodeManagerAPIException {
		Response response = routerServiceGet("api/topology/version");

		if (response.getStatus() != 200) {
			throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
		}
		try {
			return ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<TopologyVersion>>(){}, TopologyVersion.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error reading topology version for '"+this.targetService.getId()+'"', e);
		}
	}

	/**
	 * Builds the version from a topology already in hand; no remote call is made.
	 */
	@Override
	public TopologyVersion getTopologyVersion(Topology topology) throws NodeManagerAPIException {
		return new TopologyVersion(topology.getVersion(), topology.getTimestamp());
	}

	/**
	 * GET with no query args; callers check the status themselves.
	 */
	private Response routerServiceGet(String url) {
		Response response = RouterService.getInstance().processServiceGet(targetService.getId(), url, null, ApiUtil.createDefaultHeaders());
		return response;
	}
	
	private void createGroup(Group g) throws NodeManagerAPIException {
		routerServiceGroupAction(g, "create");
	}
	
	private void updateGroup(Group g) throws NodeManagerAPIException {
		routerServiceGroupAction(g, "update");
	}
	
	/**
	 * The log verb drops the action's last letter and adds ing, so create gives creating and
	 * update gives updating. The group name is URL-encoded as UTF-8, so a name of Disk A becomes
	 * name=Disk+A. Create adds &create=true, while update sends no create flag. The PUT carries an
	 * empty body and must return 204.
	 */
	private void routerServiceGroupAction(Group g, String action) throws NodeManagerAPIException {
		Trace.info(action.substring(0, action.length() - 1) + "ing group '"+g.getId()+"' on '"+this.targetService.getId()+"'");
		String path = "api/topology/diskinstance/group/"+g.getId();
		String args = "name=" + URLEncoder.encode(g.getName(), StandardCharsets.UTF_8);
		if(action.equals("create")) {
			args += "&create=true";
		}
		Response response = RouterService.getInstance().processServicePut(targetService.getId(), path, args, "", ApiUtil.createDefaultHeaders());
		if (response.getStatus() != 204) {
			throw new NodeManagerAPIException("Could not " + action + " group '"+g.getId()+"' on '"+this.targetService.getName()+"'");
		}
	}
	
	/**
	 * Every router call sends the target id and ApiUtil's default headers, with args passed
	 * alongside the path.
	 */
	private Response routerServicePut(String url, String args, ApiData<?> content) {
		Response response = RouterService.getInstance().processServicePut(targetService.getId(), url, args, content, ApiUtil.createDefaultHeaders());
		return response;
	}
	
	@SuppressWarnings("unused")
	private Response routerServiceDelete(String url, String args) {
		Response response = RouterService.getInstance().processServiceDelete(targetService.getId(), url, args, ApiUtil.createDefaultHeaders());
		return response;
	}
	
	/**
	 * Always throws, carrying the remote error text that ApiUtil extracts from the response.
	 */
	private void handleError(Response response) throws NodeManagerAPIException {
		throw new NodeManagerAPIException("Node Manager error: " + ApiUtil.getRemoteErrors(response));
	}
	
	private Topology setRemoteTopology(Topology newTopology) throws NodeManagerAPIException {
		return putRemoteTopology(newTopology, false);
	}
	
	private Topology commitRemoteTopology(Topology newTopology) throws NodeManagerAPIException {
		return putRemoteTopology(newTopology, true);
	}
	
	/**
	 * With commit true the args are propagateTopology=false&detectConflict=true&commit=true.
	 * Status 409 Conflict is rethrown wrapping the original response; other non-200 statuses go
	 * through ApiUtil with a message naming the step and the target. A 200 body is parsed back
	 * into a Topology.
	 */
	private Topology putRemoteTopology(Topology newTopology, boolean commit) throws NodeManagerAPIException {
		ApiData<Topology> topologyData = new ApiData<Topology>(newTopology);
		Response response = RouterService.getInstance().processServicePut(targetService.getId(), "api/topology", "propagateTopology=false&detectConflict=true&commit="+commit, topologyData, ApiUtil.createDefaultHeaders());
		
		if (response.getStatus() != 200) {
			if(response.getStatus() == Response.Status.CONFLICT.getStatusCode()){
				throw new WebApplicationException(response);
			} else {
				ApiUtil.throwWebApplicationException(response, "Failed to " + (commit ? "commit" : "propagate") + " topology updates to remote Node Manager '"+targetService.getName()+"' '"+targetService.getId()+"'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: "+response.getStatus()+". Remote Node Manager error details: ");
			}
		}
		try {
			return ApiUtil.getApiResponseResult(response, new TypeReference<ApiResponse<Topology>>(){}, Topology.class);
		} catch (IOException e) {
			throw new NodeManagerAPIException("Error updating topology for '"+this.targetService.getId()+'"', e);
		}
	}
}

/*
 * Applies domain operations to the Node Manager running in this process, without going over the
 * network. Admin users are read and saved through AdminUserController, and topology is read
 * through TopologyController. updateTopology diffs the current topology against the new one,
 * creates or updates disk groups through TopologyResource, then writes the topology in two calls
 * to the same resource, first with commit false and then with commit true. Write failures surface
 * as WebApplicationException carrying the response, or as NodeManagerAPIException for group and
 * URI errors.
 */
package com.fenlefen.api.domain.service;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.domain.controller.AdminUserController;
import com.fenlefen.api.domain.controller.TopologyController;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyDiff;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.trace.Trace;

import java.net.URISyntaxException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class LocalDomainService implements DomainService {
	/**
	 * The local service: its name and id label log and error messages, and its management port
	 * forms the stub URI.
	 */
	private Service service;
	
	public LocalDomainService(Service localService) {
		this.service = localService;
	}
	
	@Override
	public AdminUserStore updateAdminUserStore(AdminUserStore newStore)
			throws NodeManagerAPIException {
		AdminUserController auc = new AdminUserController();
		return auc.saveStore(newStore);
	}

	@Override
	public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {
		AdminUserController auc = new AdminUserController();
		return auc.loadStore();
	}

	/**
	 * Loads the whole store just to read its version and timestamp; the overload below takes a
	 * store already in hand and makes no call.
	 */
	@Override
	public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
		AdminUserStore store = this.getAdminUserStore();
		AdminUsersVersion version = new AdminUsersVersion(store.getVersion(), store.getTimestamp());
		return version;
	}

	@Override
	public AdminUsersVersion getAdminUsersVersion(AdminUserStore store) throws NodeManagerAPIException {
		AdminUsersVersion version = new AdminUsersVersion(store.getVersion(), store.getTimestamp());
		return version;
	}
	
	/**
	 * Groups are handled first, so a group failure throws before any topology write. The set
	 * result is replaced by the commit result, so the returned topology is what the commit call
	 * gave back.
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
		
		Topology updatedTopology = setLocalTopology(newTopology);
		
		Trace.info("DomainService updateTopology commit pending for " + service.getName() + " (" + service.getId() + ")");
		
		updatedTopology = commitLocalTopology(newTopology);
		
		Trace.info("DomainService updateTopology commit complete for " + service.getName() + " (" + service.getId() + ")");
		
		return updatedTopology;
	}
	
	@Override
	public Topology getTopology() throws NodeManagerAPIException {
		TopologyController tc = new TopologyController();
		return tc.getTopology();
	}

	@Override
	public TopologyVersion getTopologyVersion() throws NodeManagerAPIException {
		Topology topology = getTopology();
		return new TopologyVersion(topology.getVersion(), topology.getTimestamp());
	}

	@Override
	public TopologyVersion getTopologyVersion(Topology topology) throws NodeManagerAPIException {
		return new TopologyVersion(topology.getVersion(), topology.getTimestamp());
	}
	
	private Topology setLocalTopology(Topology newTopology) throws NodeManagerAPIException {
		return putLocalTopology(newTopology, false);
	}
	
	private Topology commitLocalTopology(Topology newTopology) throws NodeManagerAPIException {
		return putLocalTopology(newTopology, true);
	}
	
	/**
	 * Any status but 200 throws. 409 Conflict is rethrown as a WebApplicationException wrapping
	 * the original response, keeping it apart from other failures, which go through ApiUtil with a
	 * message naming the step and this service.
	 */
	private Topology putLocalTopology(Topology newTopology, boolean commit) throws NodeManagerAPIException {
		TopologyResource tr = TopologyResource.getInstance();
		Response response = tr.nmInternalUpdateTopology(newTopology, true, commit, false, getLocalhostUriInfoStub(), null);
		if (response.getStatus() != 200) {
			if(response.getStatus() == Response.Status.CONFLICT.getStatusCode()){
				throw new WebApplicationException(response); 
			} else {
				ApiUtil.throwWebApplicationException(response, "Failed to " + (commit ? "commit" : "set") + " topology update on local Node Manager '"+service.getName()+"' '"+service.getId()+"'. Please ensure Node Manager is running. Remote Node Manager returned HTTP status: "+response.getStatus()+". Remote Node Manager error details: "); 
			}
		}
		// The entity is cast directly to ApiResponse rather than parsed, so it must be the object
		// the resource built.
		@SuppressWarnings("unchecked")
		ApiResponse<Topology> responseEntity = (ApiResponse<Topology>) response.getEntity();
		return responseEntity.getResult();
	}
	
	private UriInfo getLocalhostUriInfoStub() throws NodeManagerAPIException{
		// TopologyResource expects a UriInfo; build one pointing at the local Node Manager
		TopologyController tc = new TopologyController();
		Host localHost = tc.getLocalHost();
		String localPath = "https://"+localHost.getName()+":"+service.getManagementPort();
		try {
			UriInfo uriInfoStub = new UriInfoStub(localPath);
			return uriInfoStub;
		} catch (URISyntaxException e) {
			throw new NodeManagerAPIException("Could not construct URIInfoStub URI with '"+localPath+"'", e);
		}
	}
	
	private void createGroup(Group g) throws NodeManagerAPIException {
		groupAction(g, true);
	}
	
	private void updateGroup(Group g) throws NodeManagerAPIException {
		groupAction(g, false);
	}
	
	/**
	 * Group create and update both succeed only on 204 No Content; any other status becomes a
	 * NodeManagerAPIException naming the group and service.
	 */
	private void groupAction(Group g, boolean create) throws NodeManagerAPIException {
		Trace.info((create == true ? "Creating" : "Updating") + " group '"+g.getId()+"' on '"+this.service.getId()+"'");
		TopologyResource tr = TopologyResource.getInstance();
		Response response = tr.nmInternalCreateUpdateDiskGroup(g.getId(), g.getName(), create, null);
		if (response.getStatus() != 204) {
			throw new NodeManagerAPIException("Could not " + (create == true ? "create" : "update") + " group '"+g.getId()+"' on '"+this.service.getName()+"'");
		}
	}
}

/*
 * Serves domain reads and writes for the local service without going over the network. Admin users
 * go through AdminUserController, topology reads through TopologyController, topology writes and
 * disk group changes through the TopologyResource singleton, and group settings through the
 * GroupSettingsService injected by the constructor. A topology update diffs the stored topology
 * against the new one and creates or updates disk groups first. It then calls the internal update
 * endpoint twice, once to set and once to commit. Each internal call is given a UriInfo stub
 * pointing at the local host's management port over HTTPS.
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
import com.fenlefen.groupsettings.GroupSettings;
import com.fenlefen.groupsettings.GroupSettingsService;
import com.fenlefen.groupsettings.GroupSettingsVersion;
import com.fenlefen.trace.Trace;

import java.net.URISyntaxException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class LocalDomainService implements DomainService {

	private GroupSettingsService groupSettingsService;
	/**
	 * The local service; its name and id label traces and errors, and its management port goes
	 * into the UriInfo stub.
	 */
	private Service service;

	public LocalDomainService(Service localService, GroupSettingsService groupSettingsService) {
		this.service = localService;
		this.groupSettingsService = groupSettingsService;
	}

	@Override
	public AdminUserStore updateAdminUserStore(AdminUserStore newStore) throws NodeManagerAPIException {
		AdminUserController auc = new AdminUserController();
		return auc.saveStore(newStore);
	}

	@Override
	public AdminUserStore getAdminUserStore() throws NodeManagerAPIException {
		AdminUserController auc = new AdminUserController();
		return auc.loadStore();
	}

	@Override
	public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException {
		// Loads the store on every call, so the version matches what is stored at that moment.
		AdminUserStore store = getAdminUserStore();
		return new AdminUsersVersion(store.getVersion(), store.getTimestamp());
	}

	@Override
	public AdminUsersVersion getAdminUsersVersion(AdminUserStore store) throws NodeManagerAPIException {
		// Makes no lookup and copies version and timestamp from the given store.
		return new AdminUsersVersion(store.getVersion(), store.getTimestamp());
	}

  @Override
  public Topology updateTopology(Topology newTopology) throws NodeManagerAPIException {

  	// The stored topology is the baseline. Only added and modified groups are acted on, and groups
  	// dropped from newTopology are not removed here. Groups are created or updated before the set
  	// call, so they already exist when the topology that names them is applied.
  	TopologyDiff diff = new TopologyDiff(getTopology(),newTopology);

    // Create any new groups
    for (String id : diff.getGroupsToAdd())
			createGroup(newTopology.getGroup(id));

		// Update any modified groups
		for (String id : diff.getGroupsToModify())
			updateGroup(newTopology.getGroup(id));

    // Then set topology on target
    Topology updatedTopology = setLocalTopology(newTopology);

    // Only commit once the set call has succeeded; a failure during set throws before any commit
    Trace.info("DomainService updateTopology commit pending for " + service.getName() + " (" + service.getId() + ")");
    // Commits newTopology itself, not the result of the set call, so the value returned is the
    // commit call's result and the set's result is discarded.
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

  @Override
  public GroupSettings updateGroupSettings(GroupSettings groupSettings)  throws NodeManagerAPIException{

    // Delegates straight to the service, so no HTTP status is checked here, unlike the remote
    // variant.
    return groupSettingsService.updateGroupSettings(groupSettings, false, null, null);
 }

  @Override
  public GroupSettings getGroupSettings() throws NodeManagerAPIException{

    return groupSettingsService.getGroupSettings(true);
 }

  @Override
  public GroupSettingsVersion getGroupSettingsVersion() throws NodeManagerAPIException{

      return groupSettingsService.getGroupSettingsVersion();
  }
  	    	    
	/**
	 * Set and commit differ only in the commit flag passed to putLocalTopology.
	 */
	private Topology setLocalTopology(Topology newTopology) throws NodeManagerAPIException {
		return putLocalTopology(newTopology, false);
	}

	private Topology commitLocalTopology(Topology newTopology) throws NodeManagerAPIException {
		return putLocalTopology(newTopology, true);
	}

	/**
	 * Only status 200 counts as success. A 409 is rethrown as a WebApplicationException wrapping
	 * the same response, so the conflict status reaches the caller unchanged. Any other status
	 * goes to ApiUtil with a message naming either set or commit.
	 */
	private Topology putLocalTopology(Topology newTopology, boolean commit) throws NodeManagerAPIException {
		TopologyResource tr  = TopologyResource.getInstance();
		Response response = tr.nmInternalUpdateTopology(newTopology, true, commit, false, getLocalhostUriInfoStub(), null);
		if (response.getStatus() != 200) {
			//if we get a 409conflict, then translate to a WebapplicationException in order to get 409 all the way thru the stack
			if (response.getStatus() == Response.Status.CONFLICT.getStatusCode() ) {
				throw  new WebApplicationException(response);
			} else {
				ApiUtil.throwWebApplicationException(response, "Failed to " + ((commit)?"commit":"set") + " topology update on local Node Manager '" + service.getName() + "' '" + service.getId() +
					  "'. Please ensure Node Manager is running." +
					  " Remote Node Manager returned HTTP status: " + response.getStatus() +
					  ". Remote Node Manager error details: ");
			}
		}
		// The response comes from an in-process call, so its entity is cast to
		// ApiResponse<Topology> instead of being deserialized.
		@SuppressWarnings("unchecked")
		ApiResponse<Topology> responseEntity = (ApiResponse<Topology>)response.getEntity();
		return responseEntity.getResult();
	}

	private UriInfo getLocalhostUriInfoStub() throws NodeManagerAPIException {
		TopologyController tc = new TopologyController();
		Host localHost = tc.getLocalHost();
		String localPath = "https://" + localHost.getName() + ":" + service.getManagementPort();
		UriInfo uriInfoStub;
		try {
			uriInfoStub = new UriInfoStub(localPath);
		} catch (URISyntaxException e) {
			throw new NodeManagerAPIException("Could not construct URIInfoStub URI with '" + localPath + "'", e);
		}
		return uriInfoStub;
	}

	private void createGroup(Group g) throws NodeManagerAPIException {
		groupAction(g, true);
	}

	private void updateGroup(Group g) throws NodeManagerAPIException {
		groupAction(g, false);
	}

	/**
	 * Shared by createGroup and updateGroup. The create flag picks both the verb in traces and
	 * messages and the mode of the resource call.
	 */
	private void groupAction(Group g, boolean create) throws NodeManagerAPIException {
		Trace.info((create?"Creating":"Updating") + " group '" + g.getId() + "' on '"+ service.getId() + "'");
		TopologyResource tr = TopologyResource.getInstance();
		Response response = tr.nmInternalCreateUpdateDiskGroup(g.getId(), g.getName(), create, null);
		// Only status 204 counts as success, and any other status throws with the group id and the
		// service name.
		if (response.getStatus() != 204) {
			throw new NodeManagerAPIException("Could not " + (create?"create":"update") + " group '" + g.getId() + "' on '" + service.getName() + "'");
		}
	}

}

/*
 * Keeps a persisted picture of every node manager in the domain and pushes the newest
 * configuration to nodes that lag behind. refreshDomainStatus polls each node manager for its
 * topology, admin-user and group-settings versions, takes full copies of the newest ones from
 * admin nodes only, and saves the result. rectifyDomain then uses those newest copies to update
 * alive nodes that are out of sync. Both methods write the status through saveToDisk, and
 * loadFromDisk reads it back, with a read/write lock guarding the shared JSON file.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.api.domain.model.DomainStatus;
import com.fenlefen.api.domain.model.NodeDetail;
import com.fenlefen.api.domain.service.DomainService;
import com.fenlefen.api.domain.service.DomainServiceFactory;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.groupsettings.GroupSettings;
import com.fenlefen.groupsettings.GroupSettingsVersion;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.Iterator;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class DomainStatusController extends AbstractDomainController {

	public DomainStatus refreshDomainStatus(DomainStatus status) {

		long t1 = System.currentTimeMillis();

		// Aligns the status's node entries with the current node manager ids before polling, so
		// that getNode below finds an entry for each service.
		status.reconcileNodeList(getNodeManagerIds());

		// contact each node
		for(Service service: getNodeManagers()) {
			NodeDetail node = status.getNode(service.getId());
			// The admin flag is set on every pass, so a node whose tag was removed stops being
			// treated as admin.
			if (Topology.isTaggedAsAdminNodeManager(service))
				node.setAdmin(true);
			else
				node.setAdmin(false);

			DomainService target = DomainServiceFactory.getDomainService(service);
			try {

				TopologyVersion topologyVersion = target.getTopologyVersion();
				AdminUsersVersion adminUsersVersion = target.getAdminUsersVersion();
				GroupSettingsVersion groupSettingsVersion = target.getGroupSettingsVersion();

				node.setTopologyVersion(topologyVersion);
				node.setAdminUsersVersion(adminUsersVersion);
				node.setGroupSettingsVersion(groupSettingsVersion);

				// Only admin nodes may supply the newest topology, admin users and group settings,
				// so a non-admin node with a higher version never becomes the source that
				// rectifyDomain copies from.
				if(node.isAdmin()){
					if(status.isNewestTopology(topologyVersion))
						status.setNewestTopology(target.getTopology());
					if(status.isNewestAdminUsers(adminUsersVersion))
						status.setNewestAdminUsers(target.getAdminUserStore());
					if(status.isNewestGroupSettings(groupSettingsVersion))
						status.setNewestGroupSettings(target.getGroupSettings());
				}
			} catch (NodeManagerAPIException e){
				Trace.error("DomainStatus could not contact " + service.getName() + " (" + service.getId() + ")");
				node.setAlive(false);
				// Skipping the rest of the loop body leaves lastContact unchanged, so it keeps the
				// time of the last successful poll.
				continue;
			} catch (Exception e1){
				Trace.error("DomainStatus unhandled exception, when attempting to contact " + service.getName() + " (" + service.getId() + ")", e1);
				node.setAlive(false);
				continue;
			}
			node.setAlive(true);
			node.setLastContact(System.currentTimeMillis());
		}
		long t3 = System.currentTimeMillis();

		// Derives the overall domain state from the node details gathered above; it must run after
		// the loop so it sees this pass's alive flags and versions.
		status.setDomainState();
		Trace.debug("Node Iteration took " +(System.currentTimeMillis() - t3) + " ms");


		Trace.debug("Status object build took " +(System.currentTimeMillis() - t1) + " ms");
		// The refreshed status is persisted before it is returned, so a later loadFromDisk sees
		// it.
		saveToDisk(status);
		return status;
	}

	public DomainStatus rectifyDomain(DomainStatus status) {
		if(status.isDisrupted())
			Trace.info("DomainStatus: Domain is Disrupted");

		// Nothing is pushed or saved unless the status as a whole reports a node out of sync; the
		// status is then returned unchanged.
		if(status.outOfSync()) {
			Iterator<String> iter = status.getNodeKeyIterator();
			while(iter.hasNext()) {
				NodeDetail node = status.getNode(iter.next());
				// Dead nodes are skipped; they get updated on a later call after a refresh marks
				// them alive again.
				if(node.isAlive()) {
					if(!node.outOfSync())
						continue;
					Service service = getTopology().getService(node.getServiceId());
					DomainService target = DomainServiceFactory.getDomainService(service);
					try {

						// Updates run in a fixed order: topology, then group settings, then admin
						// users. If a later update fails, the earlier ones stay recorded as in
						// sync on the node.
						if(!node.isTopologyInSync()) {
							Topology newTopology = status.getNewestTopology();
							Trace.info("Updating topology on " + service.getName() + " (" + service.getId() + ") to version '" + newTopology.getVersion() + "'");
							target.updateTopology(newTopology);
							node.setTopologyVersion(newTopology.getTopologyVersion());
							node.setTopologyInSync(true);
						}

						if(!node.isGroupSettingsInSync()) {
							GroupSettings newGroupSettings = status.getNewestGroupSettings();
							Trace.info("Updating GroupSettings on " + service.getName() + " (" + service.getId() + ") to version '" + newGroupSettings.getVersion() + "'");
							target.updateGroupSettings(newGroupSettings);
							node.setGroupSettingsVersion(newGroupSettings.getGroupSettingsVersion());
							node.setGroupSettingsInSync(true);
						}


						// The admin user store is pushed only to admin nodes, even when a
						// non-admin node reports a different version.
						if(node.isAdmin() && !node.isAdminUsersInSync()) {
							AdminUserStore newStore = status.getNewestAdminUsers();
							Trace.info("Updating AdminUserStore on " + service.getName() + " (" + service.getId() + ") to version '" + newStore.getVersion() + "'");
							target.updateAdminUserStore(newStore);
							node.setAdminUsersVersion(newStore.getAdminUsersVersion());
							node.setAdminUsersInSync(true);
						}

					} catch (NodeManagerAPIException e){
						Trace.error("NodeManagerAPIException thrown attempting to contact contact " + service.getName() + " (" + service.getId() + ")");
						Trace.error(e.getMessage());
						node.setAlive(false);
						continue;
					} catch (WebApplicationException wae){
						if (wae.getResponse().getStatus() == Response.Status.CONFLICT.getStatusCode()) {
							Trace.error("Topology Version conflict on Node Manager '" + 
									service.getId() + "'");
						} else {
							Trace.error("Error setting Topology on "
									+ service.getName() + 
											" (" + service.getId() + "): " + wae.getResponse().getStatus());
						}
					} catch (Exception e1){
						Trace.error("unhandled exception, when attempting to contact " + service.getName() + " (" + service.getId() + ")", e1);
						node.setAlive(false);
						continue;
					}
				}
			}
			// Recomputed after the pushes so the saved domain state reflects the versions and
			// alive flags just set.
			status.setDomainState();
			saveToDisk(status);
		}
		return status;
	}

	public DomainStatus loadFromDisk(){
		long t1 = System.currentTimeMillis();
		DomainStatus status = null;
		// The read lock keeps a concurrent saveToDisk on this controller from replacing the file
		// mid-read.
		lock.readLock();

		try {
			JSONOnDisk<DomainStatus> reader = new JSONOnDisk<DomainStatus>();
			status = reader.read(new File(Constants.DOMAIN_STATUS_AB_FILE), DomainStatus.class);
		}catch(Throwable e){
			Trace.error("Error reading Domain Status from disk: " + e.getMessage());
		}finally {
			lock.readUnlock();
		}
		if(status != null){
			Trace.debug("Loaded domainStatus.json from disk");
			Trace.debug("File load took " + (System.currentTimeMillis() -t1) + " ms");
			return status;
		}
		Trace.info("Generating 'domainStatus.json' as it was not present to load from disk");
		return new DomainStatus();
	}


	public void saveToDisk(DomainStatus status){
		long t1 = System.currentTimeMillis();
		// Unlike loadFromDisk, write errors are not caught here; the finally block still releases
		// the lock, and the exception reaches the caller.
		lock.writeLock();
		try {
			Trace.debug("Updating '" + Constants.DOMAIN_STATUS_AB_FILE + "'");
			JSONOnDisk<DomainStatus> writer = new JSONOnDisk<DomainStatus>();
			writer.write(status, new File(Constants.DOMAIN_STATUS_AB_FILE));
		} finally {
			lock.writeUnlock();
		}
		Trace.debug("File save took " + (System.currentTimeMillis() -t1) + " ms");
	}

	/**
	 * An instance field, so it only orders reads and writes made through the same controller
	 * instance.
	 */
	private final ApiRWLock lock = new ApiRWLock();

}

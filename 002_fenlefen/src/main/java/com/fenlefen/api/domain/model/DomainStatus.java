package com.fenlefen.api.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.groupsettings.GroupSettings;
import com.fenlefen.groupsettings.GroupSettingsVersion;
import com.fenlefen.trace.Trace;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of the whole domain, built up from per-node reports. Serialized through Jackson and
 * JAXB; unknown JSON properties are ignored on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@JsonPropertyOrder({ "timestamp", "disrupted", "topologyInSync", "adminUsersInSync", "groupSettingsInSync", "nodes", "newestTopologyVersion", "newestAdminUsersVersion", "newestGroupSettingsVersion"})
public class DomainStatus
{
	// Global entry of Domain Status.
	// This is a map of all the Nodemanagers in the topology,
	// along with the NodeDetail from each Nodemanager.
	// The key is the serviceID of each Nodemanager.

	private long timestamp;
	private Map<String,NodeDetail> nodes = new HashMap<String,NodeDetail>();
	private boolean disrupted;		// Indicated whether any of the Gateways are not alive
	private boolean topologyInSync;	// indicates whether all the Gateways in the Topology
									// have the same version of the topology.
	private boolean adminUsersInSync;
	private boolean groupSettingsInSync;// indicates whether all the Gateways in the Topology
									// have the same version of the group settings.
	private TopologyVersion newestTopologyVersion = new TopologyVersion();	// The newest topology in the domain
	private AdminUsersVersion newestAdminUsersVersion = new AdminUsersVersion();	// The newest admin user store in the domain
	private GroupSettingsVersion newestGroupSettingsVersion = new GroupSettingsVersion();

	//Internal variables
	@JsonIgnore private Topology newestTopology;
	@JsonIgnore private AdminUserStore newestAdminUsers;
	@JsonIgnore private boolean domainModified = false;
	@JsonIgnore private GroupSettings newestGroupSettings;

	public DomainStatus(){
	}

	/**
	 * Removes every node whose id is not in the given list of Node Manager ids.
	 *
	 * @param nodeManagerIds
	 */
	public void reconcileNodeList(List<String> nodeManagerIds){
		// Removes through the iterator so the map can shrink while it is being walked. An empty id
		// list clears every node.
		Iterator<String> keyIt = nodes.keySet().iterator();
		while(keyIt.hasNext()){
			String id = keyIt.next();
			if(!nodeManagerIds.contains(id)){
				keyIt.remove();
			}
		}
	}

	/**
	 * Returns the node found in assigned the serviceID.
	 * If the node doesn't exist, then it will be created
	 * @param serviceId
	 * @return
	 */
	public NodeDetail getNode(String serviceId){
		NodeDetail node = null;
		// A lookup here is never read-only: an unknown id adds a fresh node (not alive, versions
		// zero) to the map.
		if(nodes.containsKey(serviceId)){
			node = nodes.get(serviceId);
		} else {
			// Node does not exist in domain status.
			node = new NodeDetail(serviceId);
			nodes.put(serviceId, node);
		}
		return node;
	}


	/**
	 * Based on the list of Gateways and info accumulated from them,
	 * this sets the status of the Domain.
	 */
	public void setDomainState(){
		// Flags start healthy and are only ever cleared inside the loop. With no nodes the domain
		// reports in sync and not disrupted.
		disrupted= false;
		topologyInSync = true;
		adminUsersInSync = true;
		groupSettingsInSync = true;

		for(String key : nodes.keySet()){
			NodeDetail node = nodes.get(key);
			if(!node.isAlive())
				disrupted = true;
			// Each node is compared against the newest version, so the newest versions must be set
			// before this runs.
			if(getNewestTopologyVersion().compareTo(node.getTopologyVersion())==0){
				// This topology is in sync
				node.setTopologyInSync(true);
			} else {
				// Not in sync
				node.setTopologyInSync(false);
				topologyInSync = false;  // Not in sync.
			}

			if(getNewestGroupSettingsVersion().compareTo(node.getGroupSettingsVersion()) == 0) {
				node.setGroupSettingsInSync(true);
			} else {
				node.setGroupSettingsInSync(false);
				groupSettingsInSync = false;
			}

			// Admin users are checked only on admin nodes. On other nodes the adminUsersInSync
			// flag is left as it was, which is false for a new node.
			if(node.isAdmin()){
				// Node is an admin node
				if(getNewestAdminUsersVersion().compareTo(node.getAdminUsersVersion())==0){
					// This adminUser store is in sync
					node.setAdminUsersInSync(true);
				} else {
					// admin users are not in sync
					node.setAdminUsersInSync(false);
					adminUsersInSync = false;
				}
			}

		}

		/* Dump the state of the Domain */
		timestamp = System.currentTimeMillis();

		// Logs after the timestamp is taken, so the dump reflects the finished state.
		printNodeDetails();
	}

	/**
	 * Check if the topology version is newer than that of the current newestTopologyVersion
	 * @param test
	 * @return
	 */
	public boolean isNewestTopology(TopologyVersion test){
		// True whenever no newest topology has been stored yet, even if test is older or equal.
		// The default-constructed version alone does not count as a newest.
		return ( (test.compareTo(newestTopologyVersion) > 0) ||
				 (newestTopology == null) ) ;
	}

	/**
	 * Checks if the adminUserVersion is newer than that of the current newestAdminUsersVersion
	 * @param test
	 * @return
	 */
	public boolean isNewestAdminUsers(AdminUsersVersion test){
		// The same rule as topology: true until a newest admin user store has been stored.
		return ( (test.compareTo(newestAdminUsersVersion) > 0) ||
				 (newestAdminUsers == null) ) ;
	}

	/**
	 * Checks if the group settings version is newer than that of the current newest groupSettingsVerion
	 * @param test
	 * @return
	 */
	public boolean isNewestGroupSettings(GroupSettingsVersion test) {
		// The same rule as topology: true until newest group settings have been stored.
		return ( (test.compareTo(newestGroupSettingsVersion) > 0) ||
				 (newestGroupSettings == null) ) ;
	}

	// Kept out of JSON so the iterator is not serialized as a property.
	@JsonIgnore
	public Iterator<String> getNodeKeyIterator(){
		return nodes.keySet().iterator();
	}
	/************************************************************************
	** GETTERS AND SETTERS
	************************************************************************/

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestampIn) {
		timestamp = timestampIn;
	}
	// Returns the live map; changes made by callers alter this status directly.
	public Map<String,NodeDetail> getNodes() {
		return nodes;
	}
	public void setNodes(Map<String,NodeDetail> nodesIn) {
		nodes = nodesIn;
	}

	public boolean isDisrupted() {
		return disrupted;
	}
	public void setDisrupted(boolean disruptedIn) {
		disrupted = disruptedIn;
	}

	public boolean isTopologyInSync() {
		return topologyInSync;
	}
	public void setTopologyInSync(boolean topologyInSyncIn) {
		topologyInSync = topologyInSyncIn;
	}

	public boolean isAdminUsersInSync() {
		return adminUsersInSync;
	}
	public void setAdminUsersInSync(boolean adminUsersInSyncIn) {
		adminUsersInSync = adminUsersInSyncIn;
	}

	public TopologyVersion getNewestTopologyVersion() {
		return newestTopologyVersion;
	}
	public void setNewestTopologyVersion(TopologyVersion newestTopologyVersionIn) {
		newestTopologyVersion = newestTopologyVersionIn;
	}

	public AdminUsersVersion getNewestAdminUsersVersion() {
		return newestAdminUsersVersion;
	}
	public void setNewestAdminUsersVersion(AdminUsersVersion newestAdminUsersVersionIn) {
		newestAdminUsersVersion = newestAdminUsersVersionIn;
	}

	public Topology getNewestTopology() {
		return newestTopology;
	}
	// Sets the object and its version together so the two never disagree. A null argument throws
	// NullPointerException.
	public void setNewestTopology(Topology newestTopologyIn) {
		newestTopology = newestTopologyIn;
		newestTopologyVersion = newestTopology.getTopologyVersion();
	}

	public AdminUserStore getNewestAdminUsers() {
		return newestAdminUsers;
	}
	// Keeps the store and its version in step. A null argument throws NullPointerException.
	public void setNewestAdminUsers(AdminUserStore newestAdminUsersIn) {
		newestAdminUsers = newestAdminUsersIn;
		newestAdminUsersVersion = newestAdminUsers.getAdminUsersVersion();

	}
	
	public GroupSettings getNewestGroupSettings() {
		return newestGroupSettings;
	}
	
	public GroupSettingsVersion getNewestGroupSettingsVersion() {
		return newestGroupSettingsVersion;
	}
	
	// Keeps the settings and their version in step. A null argument throws NullPointerException.
	public void setNewestGroupSettings(GroupSettings newestGroupSettingsIn) {
		newestGroupSettings = newestGroupSettingsIn;
		newestGroupSettingsVersion = newestGroupSettings.getGroupSettingsVersion();
	}
	
	public boolean isDomainModified() {
		return domainModified;
	}
	public void setDomainModified(boolean domainModifiedIn) {
		domainModified = domainModifiedIn;
	}

	// Only meaningful after setDomainState has computed the three flags. Disruption is not
	// considered here.
	public boolean outOfSync() {
		return topologyInSync==false || adminUsersInSync==false || groupSettingsInSync==false;
	}

	/*********************************************************
	    Helper methods
	 *********************************************************/

	/**
	 * Print the node details
	 */
	private void printNodeDetails(){
		// Returns before any strings are built when debug tracing is off.
		if(!Trace.isDebugEnabled())
			return;

		Trace.debug("DomainStatus: Printing out Node Details");
		Set<String> keys = nodes.keySet();


		// The finally block restores the trace indent even if a node's toString throws.
		Trace.indentEnter();
		try{
			Trace.debug("There are "+keys.size()+" entries");
			for(String key: keys){
				Trace.debug(nodes.get(key).toString());
			}
		} finally {
			Trace.indentLeave();
		}
	}
}

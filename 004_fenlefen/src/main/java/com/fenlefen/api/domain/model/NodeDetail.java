/*
 * Records one Node Manager's state as seen by the domain: admin flag, liveness, topology and
 * admin-users versions, last contact time, two ranks, and two in-sync flags that
 * DomainStatus.setDomainState sets by comparing these versions with the newest ones. It is a plain
 * bean that Jackson writes in a fixed property order and reads back while ignoring unknown
 * properties.
 */
package com.fenlefen.api.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({ "serviceid", "isAdmin", "isAlive", "topologyInSync", "adminUsersInSync", "topologyVersion", "adminUsersVersion", "lastContact", "topologyRank", "adminUsersRank"})
public class NodeDetail {
	private String serviceID;
	private boolean isAdmin;
	private TopologyVersion topologyVersion;
	private AdminUsersVersion adminUsersVersion;
	private long lastContact;
	private boolean isAlive;
	private int topologyRank;
	private int adminUsersRank;

	private boolean topologyInSync;
	private boolean adminUsersInSync;
	
	// Leaves every field at its Java default, so both versions stay null until they are set.
	public NodeDetail() {
		
	}
	
	// Starts a node as unknown: both versions at version 0 with timestamp 0, not alive, not admin
	// and with zero ranks, so it is not counted alive until setAlive(true) is called.
	public NodeDetail(String serviceID){
		TopologyVersion topologyVersion;
		AdminUsersVersion adminUsersVersion;
		
		this.serviceID = serviceID;
		
		topologyVersion = new TopologyVersion();
		topologyVersion.setVersion(0);
		topologyVersion.setTimestamp(0L);
		this.topologyVersion = topologyVersion;
		
		adminUsersVersion = new AdminUsersVersion();
		adminUsersVersion.setVersion(0);
		adminUsersVersion.setTimestamp(0L);
		this.adminUsersVersion = adminUsersVersion;
		
		this.lastContact = 0;
		this.topologyRank = 0;
		this.adminUsersRank = 0;
		this.isAlive = false;
		this.isAdmin = false;
	}
	
	public String getServiceId() {
		return serviceID;
	}
	public void setServiceId(String id) {
		this.serviceID = id;
	}
	public boolean isAdmin() {
		return isAdmin;
	}
	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
	public TopologyVersion getTopologyVersion() {
		return topologyVersion;
	}
	public void setTopologyVersion(TopologyVersion topologyVersion) {
		this.topologyVersion = topologyVersion;
	}
	public AdminUsersVersion getAdminUsersVersion() {
		return adminUsersVersion;
	}
	public void setAdminUsersVersion(AdminUsersVersion adminUsersVersion) {
		this.adminUsersVersion = adminUsersVersion;
	}
	public long getLastContact() {
		return lastContact;
	}
	public void setLastContact(long lastContact) {
		this.lastContact = lastContact;
	}
	public boolean isAlive() {
		return isAlive;
	}
	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}
	// Ranks grow in steps of 1000 and this class has no way to lower them; three calls give 3000.
	public void incrementTopologyRank() {
		this.topologyRank += 1000;
	}
	public int getTopologyRank() {
		return topologyRank;
	}
	public void incrementAdminUsersRank() {
		this.adminUsersRank += 1000;
	}
	public int getAdminUsersRank() {
		return adminUsersRank;
	}
	// Set by DomainStatus.setDomainState rather than computed from this node's fields.
	public boolean isTopologyInSync() {
		return topologyInSync;
	}
	public void setTopologyInSync(boolean topologyInSync) {
		this.topologyInSync = topologyInSync;
	}
	public boolean isAdminUsersInSync() {
		return adminUsersInSync;
	}
	public void setAdminUsersInSync(boolean adminUserInSync) {
		this.adminUsersInSync = adminUserInSync;
	}
	
	// Embeds each version through its own toString; DomainStatus.printNodeDetails logs this text
	// for every node.
	@Override
    public String toString() {
		String nodeDetail =
    	   					 "id: " + serviceID +
			     	  ", isAdmin: " + isAdmin +
			        	   ", " + topologyVersion +
			        	   ", " + adminUsersVersion +
			         ", lastContact: " + lastContact +
			           ", isAlive: " + isAlive +
			        ", topologyRank: " + topologyRank +
			      ", adminUsersRank: " + adminUsersRank +
			       ", topologyInSync: " + topologyInSync + 
			      ", adminUsersInSync: " + adminUsersInSync;
        return nodeDetail;
	}
	
	// True when either flag is false. For non-admin nodes adminUsersInSync is not set by
	// setDomainState, so only the topology flag is considered for them.
	public boolean outOfSync() {
		if (this.topologyInSync && 
				(!this.isAdmin || this.adminUsersInSync)) {
			return false;
		} else {
			return true;
		}
	}
	
}

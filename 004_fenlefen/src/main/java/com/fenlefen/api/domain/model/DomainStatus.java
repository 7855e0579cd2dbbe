/*
 * Holds a domain-wide status snapshot: per-node NodeDetail records keyed by service id, plus the
 * newest known topology and admin-users versions. Callers fill nodes through getNode, prune them
 * with reconcileNodeList, then call setDomainState to recompute the disrupted and in-sync flags on
 * the domain and on each node. setNewestTopology and setNewestAdminUsers keep each version field
 * tied to its stored object, and the isNewest methods compare incoming versions against them.
 */
package com.fenlefen.api.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@JsonPropertyOrder({ "timestamp", "disrupted", "topologyInSync", "adminUsersInSync", "nodes", "newestTopologyVersion", "newestAdminUsersVersion"  })
public class DomainStatus {
	private long timestamp;
	private Map<String, NodeDetail> nodes = new HashMap<String, NodeDetail>();
	private boolean disrupted;
	private boolean topologyInSync;
	private boolean adminUsersInSync;
	private TopologyVersion newestTopologyVersion = new TopologyVersion();
	private AdminUsersVersion newestAdminUsersVersion = new AdminUsersVersion();

	@JsonIgnore
	private Topology newestTopology;
	
	@JsonIgnore
	private AdminUserStore newestAdminUsers;
	
	@JsonIgnore
	private boolean domainModified = false;
	
	// Drops every node whose key is not in nodeManagerIds. Removal goes through the iterator
	// because removing from the map inside the loop would throw ConcurrentModificationException.
	// Ids in the list with no node are not added here, and an empty list empties the map.
	public void reconcileNodeList(List<String> nodeManagerIds) {
		Iterator<String> it = nodes.keySet().iterator();
		while (it.hasNext()) {
			if(!nodeManagerIds.contains(it.next())) {
				it.remove();
			}
		}
	}

	// Get-or-create: an unknown serviceId gets a fresh NodeDetail with zero versions that is not
	// alive, stored before it is returned, so later calls with the same id return the same object.
	public NodeDetail getNode(String serviceId){
    	NodeDetail node = null;
    	if(nodes.containsKey(serviceId)) {
        	node = nodes.get(serviceId);
    	} else {
    		node = new NodeDetail(serviceId);
    		nodes.put(serviceId, node);
    	}
    	return node;
    }
	
	// Flags start optimistic and each node can only clear them: one dead node makes the domain
	// disrupted, and one version mismatch clears the matching domain flag. With no nodes the
	// domain ends up not disrupted and in sync.
	public void setDomainState() {
		disrupted = false;
		topologyInSync = true;
		adminUsersInSync = true;

		for(String key : nodes.keySet()) {
			NodeDetail node = nodes.get(key);
			if (node.isAlive() == false)
				disrupted = true;
			
			if(getNewestTopologyVersion().compareTo(node.getTopologyVersion()) == 0) {
				node.setTopologyInSync(true);
			} else {
				node.setTopologyInSync(false);
				this.setTopologyInSync(false);
			}
			
			// Only admin nodes are compared on admin-users version; a non-admin node keeps
			// whatever adminUsersInSync value it already had.
			if(node.isAdmin()) {
				if(getNewestAdminUsersVersion().compareTo(node.getAdminUsersVersion()) == 0) {
					node.setAdminUsersInSync(true);
				} else {
					node.setAdminUsersInSync(false);
					this.setAdminUsersInSync(false);
				}
			}
		}
		this.setTimestamp(System.currentTimeMillis());
		printNodeDetails();
	}
	
	// Returns false only when a topology has been stored and test is not newer than its version.
	// Example: with stored version 5, test 5 or 4 gives false and test 6 gives true; with no
	// stored topology any test gives true.
	public boolean isNewestTopology(TopologyVersion test) {
		boolean defaultReturn = true;
		
		if(test.compareTo(this.newestTopologyVersion) <= 0 && this.newestTopology != null) {
			defaultReturn = false;
		}
		return defaultReturn;
	}

	public boolean isNewestAdminUsers(AdminUsersVersion test) {
		boolean defaultReturn = true;
		
		if(test.compareTo(this.newestAdminUsersVersion) <= 0 && this.newestAdminUsers != null) {
			defaultReturn = false;
		}
		return defaultReturn;
	}
	
	// Excluded from JSON; the iterator runs over the live key set, so its remove deletes the node
	// from the map.
	@JsonIgnore
	public Iterator<String> getNodeKeyIterator() {
		return this.nodes.keySet().iterator();
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public Map<String, NodeDetail> getNodes() {
		return nodes;
	}
	public void setNodes(Map<String, NodeDetail> nodes) {
		this.nodes = nodes;
	}
	public boolean isDisrupted() {
		return disrupted;
	}
	public void setDisrupted(boolean disrupted) {
		this.disrupted = disrupted;
	}
	public boolean isTopologyInSync() {
		return topologyInSync;
	}
	public void setTopologyInSync(boolean topologyInSync) {
		this.topologyInSync = topologyInSync;
	}
	public boolean isAdminUsersInSync() {
		return adminUsersInSync;
	}
	public void setAdminUsersInSync(boolean adminUsersInSync) {
		this.adminUsersInSync = adminUsersInSync;
	}
	public TopologyVersion getNewestTopologyVersion() {
		return newestTopologyVersion;
	}

	public void setNewestTopologyVersion(TopologyVersion newestTopologyVersion) {
		this.newestTopologyVersion = newestTopologyVersion;
	}

	public AdminUsersVersion getNewestAdminUsersVersion() {
		return newestAdminUsersVersion;
	}

	public void setNewestAdminUsersVersion(AdminUsersVersion newestAdminUsersVersion) {
		this.newestAdminUsersVersion = newestAdminUsersVersion;
	}

	public Topology getNewestTopology() {
		return newestTopology;
	}

	// The argument must be non-null, because its version is read to keep newestTopologyVersion
	// matching the stored topology.
	public void setNewestTopology(Topology newestTopology) {
		this.newestTopology = newestTopology;
		this.newestTopologyVersion = newestTopology.getTopologyVersion();
	}

	public AdminUserStore getNewestAdminUsers() {
		return newestAdminUsers;
	}

	public void setNewestAdminUsers(AdminUserStore newestAdminUsers) {
		this.newestAdminUsers = newestAdminUsers;
		this.newestAdminUsersVersion = newestAdminUsers.getAdminUsersVersion();
	}

	public boolean isDomainModified() {
		return domainModified;
	}

	public void setDomainModified(boolean domainModified) {
		this.domainModified = domainModified;
	}

	// Reads the flags from the last setDomainState run; true when either the topology flag or the
	// admin-users flag is false.
	public boolean outOfSync() {
		if (this.topologyInSync && 
				this.adminUsersInSync) {
			return false;
		} else {
			return true;
		}
	}
    private void printNodeDetails() {
        if (!Trace.isDebugEnabled()) return;

        Trace.debug("DomainStatus: Printing out Node Details");
        Set<String> keys = nodes.keySet();
        Trace.indentEnter();
        try {
            Trace.debug("There are " + keys.size() + " entries");
            for (String key : keys) {
                NodeDetail nodeDetail = nodes.get(key);
                Trace.debug(nodeDetail.toString());
            }
        } finally {
            Trace.indentLeave();
        }
    }

}

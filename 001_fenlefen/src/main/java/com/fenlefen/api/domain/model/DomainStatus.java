package com.fenlefen.api.domain.model;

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

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Snapshot of per-node sync state for the domain. The newest topology and admin users are held in
 * memory but left out of the JSON, and unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement()
@JsonPropertyOrder({
  "timestamp",
  "disrupted",
  "topologyInSync",
  "adminUsersInSync",  
  "nodes",
  "newestTopologyVersion",
  "newestAdminUsersVersion"
})
public class DomainStatus {

  public DomainStatus() {
  }

  /**
   * 
   * Reconcile the node list with the given node manager ids
   * Remove any nodes that are no longer in the given id list
   * 
   * @param nodeManagerIds - ids of the nodes to keep
   */
  public void reconcileNodeList(List<String> nodeManagerIds){
    // Removal goes through the iterator so the map can shrink while it is walked without a
    // ConcurrentModificationException.
    Iterator<String> it = nodes.keySet().iterator();
    while ( it.hasNext() ) {
      String id = it.next();
      if ( !nodeManagerIds.contains(id) ) {
        it.remove();
      }
    }
  }

  // Get-or-create: never returns null. An unknown id adds a new node with zero versions to the
  // map.
  public NodeDetail getNode( String serviceId ) {
    NodeDetail node = null;
    if ( nodes.containsKey( serviceId ) ) {
      node = nodes.get(serviceId);
    } else { //add node to Map
      node = new NodeDetail(serviceId);
      nodes.put( serviceId, node );
    }
    return node;
  }

  /**
   * Set the domain state - a domain is considered to be disrupted if one or more of it's nodes has failed
   * A domain is considered to be out of sync if one or more of it's nodes is in the process of synchronizing
   */
  public void setDomainState(){
    // Flags are reset before recomputing so an earlier failure does not linger. With no nodes the
    // domain ends up undisrupted and in sync.
    disrupted = false;
    topologyInSync = true;
    adminUsersInSync = true;

    for(String key : nodes.keySet()){
      NodeDetail node = nodes.get(key);
      if ( !node.isAlive() ) {
        disrupted = true;
      }
      // Sync needs an exact version match, so a node ahead of the newest known version also counts
      // as out of sync.
      if ( getNewestTopologyVersion().compareTo(node.getTopologyVersion())==0 ) {
        node.setTopologyInSync(true);
      } else {
        node.setTopologyInSync(false);
        topologyInSync = false;
      }
      // Admin users are compared only on admin nodes. Other nodes keep whatever adminUsersInSync
      // value they already had.
      if ( node.isAdmin() ) {
        if ( getNewestAdminUsersVersion().compareTo(node.getAdminUsersVersion())==0 ) {
          node.setAdminUsersInSync(true);
        } else {
          node.setAdminUsersInSync(false);
          adminUsersInSync = false;
        }
      }

    }
    timestamp = System.currentTimeMillis();
    printNodeDetails();
  }

  /**
   * Return true if the input is newer than the one we already have (or if we have no topology)
   * @param test the topology version to test
   * @return true if the newest, false otherwise
   */
  public boolean isNewestTopology( TopologyVersion test ) {
    // Equal or older versions are rejected only once a topology is held. Before that, any version
    // counts as newest.
    if ( (test.compareTo(newestTopologyVersion) <= 0) && (newestTopology!=null) ) {
      return false;
    }
    return true;
  }
  /**
   * Return true if the input is newer than the one we already have (or if we have no data)
   * @param test the admin version to test
   * @return true if the newest, false otherwise
   */
  public boolean isNewestAdminUsers( AdminUsersVersion test ) {
    // Same rule as for topology: with no admin users held yet, any version is accepted.
    if ( (test.compareTo(newestAdminUsersVersion) <= 0) && (newestAdminUsers != null)) {
      return false;
    }
    return true;
  }

  @JsonIgnore
  public Iterator<String> getNodeKeyIterator(){
    // Iterates the live key set, so removing through it removes nodes.
    return nodes.keySet().iterator();
  }

  /** 
   * Get the time this status object was last refreshed
   * @return the time as a long value
   */ 
  public long getTimestamp(){
    return timestamp;
  }
  public void setTimestamp( long timestamp ) {
    this.timestamp = timestamp;
  }

  // Returns the live map, not a copy.
  public Map<String, NodeDetail> getNodes() {
    return nodes;
  }
  public void setNodes( Map<String, NodeDetail> nodes ) {
    this.nodes = nodes;
  }

  public boolean isDisrupted() {
    return disrupted;
  }
  public void setDisrupted( boolean disrupted ) {
    this.disrupted = disrupted;
  }

  public boolean isTopologyInSync() {
    return topologyInSync;
  }
  public void setTopologyInSync( boolean topologyInSync ) {
    this.topologyInSync = topologyInSync;
  }

  public boolean isAdminUsersInSync() {
    return adminUsersInSync;
  }
  public void setAdminUsersInSync( boolean adminUsersInSync ) {
    this.adminUsersInSync = adminUsersInSync;
  }
  
  public TopologyVersion getNewestTopologyVersion() {
    return newestTopologyVersion;
  }
  public void setNewestTopologyVersion( TopologyVersion newestTopologyVersion ) {
    this.newestTopologyVersion = newestTopologyVersion;
  }
  
  public AdminUsersVersion getNewestAdminUsersVersion() {
    return newestAdminUsersVersion;
  }
  public void setNewestAdminUsersVersion( AdminUsersVersion newestAdminUsersVersion ) {
    this.newestAdminUsersVersion = newestAdminUsersVersion;
  }

  public Topology getNewestTopology() {
    return newestTopology;
  }
  public void setNewestTopology( Topology newestTopology ) {
    this.newestTopology = newestTopology;
    // The version is taken from the topology itself, so a null topology throws here.
    this.newestTopologyVersion = newestTopology.getTopologyVersion();
  }
 
  public AdminUserStore getNewestAdminUsers() {
    return newestAdminUsers;
  }
  public void setNewestAdminUsers( AdminUserStore newestAdminUsers ) {
    this.newestAdminUsers = newestAdminUsers;
    // The version is taken from the store, so a null store throws here.
    this.newestAdminUsersVersion = newestAdminUsers.getAdminUsersVersion();
  }

  public boolean isDomainModified() {
    return domainModified;
  }
  public void setDomainModified( boolean domainModified ) {
    this.domainModified = domainModified;
  }

  public boolean outOfSync() {
    if ((!topologyInSync) || (!adminUsersInSync) ) {
      return true;
    } else {
      return false;
    }
  }

  private void printNodeDetails() {
    // Show status
    if (Trace.isDebugEnabled()) {
      Trace.debug("DomainStatus: Printing out Node Details");
      Set<String> keys = nodes.keySet();
      Trace.indentEnter();
      Trace.debug("There are "+keys.size()+" entries");
      for (String key : keys) {
        Trace.debug(nodes.get(key).toString());
      }
      Trace.indentLeave();
    }
  }

  private Map<String, NodeDetail> nodes = new HashMap<String, NodeDetail>();
  private boolean disrupted;
  private boolean topologyInSync;
  private boolean adminUsersInSync;
  // Non-null defaults keep the compareTo calls in setDomainState from failing before any data
  // arrives.
  private TopologyVersion newestTopologyVersion = new TopologyVersion();
  private AdminUsersVersion newestAdminUsersVersion = new AdminUsersVersion();

  //Newest topology and admin users data known to this status
  @JsonIgnore private Topology newestTopology;
  @JsonIgnore private AdminUserStore newestAdminUsers;
  //flag to detect topology/adminUsers modifications
  @JsonIgnore private boolean domainModified = false;

  // Time (in ms) that the domain state was last set
  private long timestamp;

}

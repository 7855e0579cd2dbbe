/*
 * Records what is known about one node in the domain: its service id, whether it is an admin and
 * alive, the topology and admin-users versions it reports, its last contact time, two ranks, and
 * two in-sync flags. The caller sets the in-sync flags after comparing versions, and outOfSync
 * only reads them. The ranks only grow, in steps of RANK_INCREMENT.
 */
package com.fenlefen.api.domain.model;

import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
  "serviceid",
  "isAdmin",
  "isAlive",
  "topologyInSync",
  "adminUsersInSync",
  "topologyVersion",
  "adminUsersVersion",
  "lastContact",
  "topologyRank",
  "adminUsersRank"
})
public class NodeDetail {

  // Leaves both versions null, unlike the id constructor, so a node built this way must have its
  // versions set before they are compared.
  public NodeDetail() {
  }

  // Starts both versions at version 0 and timestamp 0, so any version a node later reports
  // compares as newer. The node starts as not alive and not admin.
  public NodeDetail( String serviceID ) {
    this.serviceID = serviceID;
    TopologyVersion topologyVersion = new TopologyVersion();
    topologyVersion.setVersion(0);
    topologyVersion.setTimestamp(0L);
    this.topologyVersion = topologyVersion;
    AdminUsersVersion adminUsersVersion = new AdminUsersVersion();
    adminUsersVersion.setVersion(0);
    adminUsersVersion.setTimestamp(0L);
    this.adminUsersVersion = adminUsersVersion;
    this.lastContact = 0L;
    this.topologyRank = 0;
    this.adminUsersRank = 0;
    this.isAlive = false;
    this.isAdmin = false;
  }

  public String getServiceId() {
    return serviceID;
  }
  public void setServiceId( String id ) {
    this.serviceID = id;
  }

  public boolean isAdmin() {
    return isAdmin;
  }
  public void setAdmin( boolean isAdmin ) {
    this.isAdmin = isAdmin;
  }

  public TopologyVersion getTopologyVersion() {
    return topologyVersion;
  }
  public void setTopologyVersion( TopologyVersion version ) {
    this.topologyVersion = version;
  }

  public AdminUsersVersion getAdminUsersVersion() {
    return adminUsersVersion;
  }
  public void setAdminUsersVersion( AdminUsersVersion version ) {
    this.adminUsersVersion = version;
  }

  public long getLastContact() {
    return lastContact;
  }
  public void setLastContact( long lastContact ) {
    this.lastContact = lastContact;
  }

  public boolean isAlive() {
    return isAlive;
  }
  public void setAlive( boolean isAlive ) {
    this.isAlive = isAlive;
  }

  // Each call adds 1000, so three calls give a rank of 3000.
  public void incrementTopologyRank() {
    topologyRank += RANK_INCREMENT;
  }
  public int getTopologyRank() {
    return topologyRank;
  }

  public void incrementAdminUsersRank() {
    adminUsersRank += RANK_INCREMENT;
  }
  public int getAdminUsersRank() {
    return adminUsersRank;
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
  public void setAdminUsersInSync( boolean adminUserInSync ) {
    this.adminUsersInSync = adminUserInSync;
  }

  // The versions are placed in the text through their own toString output.
  @Override public String toString(){
    String nodeDetail = "id: "+serviceID+", isAdmin: "+isAdmin+", "+
                        topologyVersion+", "+adminUsersVersion+
                        ", lastContact: "+lastContact+", isAlive: "+isAlive+
                        ", topologyRank: "+topologyRank+", adminUsersRank: "+adminUsersRank+
                        ", topologyInSync: " + topologyInSync + ", adminUsersInSync: "+adminUsersInSync;
    return nodeDetail;
  }

  public boolean outOfSync() {
    // The admin-users flag counts only for admin nodes. For example, a non-admin node with
    // topologyInSync true and adminUsersInSync false is not out of sync.
    if ((!topologyInSync) || (isAdmin && !adminUsersInSync) ) {
      return true;
    } else {
      return false;
    }
  }



  private static final int RANK_INCREMENT = 1000;
  private String serviceID;
  private boolean isAdmin;
  private TopologyVersion topologyVersion;
  private AdminUsersVersion adminUsersVersion;
  private long lastContact;
  private boolean isAlive;
  private int topologyRank;
  private int adminUsersRank;
  // Both flags start false, so a new node reads as out of sync until a caller sets them.
  private boolean topologyInSync;
  private boolean adminUsersInSync;

}

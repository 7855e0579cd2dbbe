package com.fenlefen.api.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.groupsettings.GroupSettingsVersion;

/**
 * Per-node state reported by a Gateway. The sync flags are written by DomainStatus.setDomainState,
 * not by the node itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({ "serviceid", "isAdmin", "isAlive", "topologyInSync", "adminUsersInSync", "groupSettingsInSync", "topologyVersion", "adminUsersVersion", "groupSettingsVersion", "lastContact", "topologyRank", "adminUsersRank" })
public class NodeDetail {
    // This information comes from each node that is a Gateway.

    private static final int RANK_INC = 1000;

    private String serviceID;    // serviceID of the host
    private boolean isAdmin;    // Whether this node is the admin node
    private TopologyVersion topologyVersion;
    private AdminUsersVersion adminUsersVersion;
    private GroupSettingsVersion groupSettingsVersion;
    private long lastContact;    // last contact of this node to the nodemanager
    private boolean isAlive;    // whether this gateway is alive from last contact
    private int topologyRank;    // topology rank, raised by RANK_INC on each increment
    private int adminUsersRank;    // admin users rank, raised by RANK_INC on each increment
    private boolean topologyInSync;
    private boolean adminUsersInSync;
    private boolean groupSettingsInSync;

    // No-arg constructor used for deserialization. It leaves every version null and every flag
    // false.
    public NodeDetail() {
    }

    // Starts a node as not alive, with zeroed topology, admin user and group settings versions.
    public NodeDetail(String serviceId) {
        serviceID = serviceId;
        topologyVersion = new TopologyVersion();
        topologyVersion.setVersion(0);
        topologyVersion.setTimestamp(0);

        adminUsersVersion = new AdminUsersVersion();
        adminUsersVersion.setVersion(0);
        adminUsersVersion.setTimestamp(0);

        groupSettingsVersion = new GroupSettingsVersion();

        lastContact = 0;
        topologyRank = 0;
        adminUsersRank = 0;

        isAlive = false;
        isAdmin = false;
    }

    /***********************************************************
     * GETTERS AND SETTERS
     ***********************************************************/
    public String getServiceId() {
        return serviceID;
    }

    public void setServiceId(String id) {
        serviceID = id;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdminIn) {
        isAdmin = isAdminIn;
    }

    public TopologyVersion getTopologyVersion() {
        return topologyVersion;
    }

    public void setTopologyVersion(TopologyVersion topologyVersionIn) {
        topologyVersion = topologyVersionIn;
    }

    public AdminUsersVersion getAdminUsersVersion() {
        return adminUsersVersion;
    }

    public void setAdminUsersVersion(AdminUsersVersion adminUsersVersionIn) {
        adminUsersVersion = adminUsersVersionIn;
    }

    public GroupSettingsVersion getGroupSettingsVersion() {
        return groupSettingsVersion;
    }

    public void setGroupSettingsVersion(GroupSettingsVersion groupSettingsVersionIn) {
        groupSettingsVersion = groupSettingsVersionIn;
    }

    public long getLastContact() {
        return lastContact;
    }

    public void setLastContact(long lastContactIn) {
        lastContact = lastContactIn;
    }

    public boolean isAlive() {
        return isAlive;
    }

    public void setAlive(boolean isAliveIn) {
        isAlive = isAliveIn;
    }

    public void incrementTopologyRank() {
        // Each call adds 1000; for example, three calls give 3000. An int holds at most
        // 2147483647, so about 2147483 increments fit.
        topologyRank += RANK_INC;
    }

    public int getTopologyRank() {
        return topologyRank;
    }

    public void incrementAdminUsersRank() {
        // Same step as topology rank: each call adds 1000 to an int.
        adminUsersRank += RANK_INC;
    }

    public int getAdminUsersRank() {
        return adminUsersRank;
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

    public void setAdminUsersInSync(boolean adminUserInSyncIn) {
        adminUsersInSync = adminUserInSyncIn;
    }

    public boolean isGroupSettingsInSync() {
        return groupSettingsInSync;
    }

    public void setGroupSettingsInSync(boolean groupSettingsInSyncIn) {
        this.groupSettingsInSync = groupSettingsInSyncIn;
    }

    @Override
    public String toString() {
        // Version objects appear through their own toString. This text is what DomainStatus writes
        // to the debug trace.
        String nodeDetail = "id: " + serviceID +
                ", isAdmin: " + isAdmin +
                ", " + topologyVersion +
                ", " + adminUsersVersion +
                ", lastContact: " + lastContact +
                ", isAlive: " + isAlive +
                ", topologyRank: " + topologyRank +
                ", adminUsersRank: " + adminUsersRank +
                ", topologyInSync: " + topologyInSync +
                ", adminUsersInSync: " + adminUsersInSync +
                ", groupSettingsInSync: " + groupSettingsInSync;
        return nodeDetail;
    }

    // All three flags default to false, so a new node reports out of sync until setDomainState has
    // run. adminUsersInSync is set only for admin nodes, so it counts only for them.
    public boolean outOfSync() {
        return topologyInSync == false || (isAdmin && adminUsersInSync == false) || groupSettingsInSync==false;
    }
}

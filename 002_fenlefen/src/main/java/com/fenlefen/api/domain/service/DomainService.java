/*
 * Declares the operations for reading and replacing three kinds of domain data (admin user store,
 * topology and group settings) and for reading the version of each. Every method may throw
 * NodeManagerAPIException, and each update returns the stored result rather than echoing its
 * argument.
 */
package com.fenlefen.api.domain.service;

import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;
import com.fenlefen.groupsettings.GroupSettings;
import com.fenlefen.groupsettings.GroupSettingsVersion;

public interface DomainService {

  public AdminUserStore updateAdminUserStore(AdminUserStore adminUserStore) throws NodeManagerAPIException;

  public AdminUserStore getAdminUserStore() throws NodeManagerAPIException;

  /**
   * Builds the version from the store passed in instead of reading the current one, so it reflects
   * exactly that store.
   */
  public AdminUsersVersion getAdminUsersVersion(AdminUserStore adminUserStore) throws NodeManagerAPIException;

  public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException;

  public Topology updateTopology(Topology topology) throws NodeManagerAPIException;

  public Topology getTopology() throws NodeManagerAPIException;

  public TopologyVersion getTopologyVersion() throws NodeManagerAPIException;

  public TopologyVersion getTopologyVersion(Topology topology) throws NodeManagerAPIException;

  public GroupSettings updateGroupSettings(GroupSettings groupSettings) throws NodeManagerAPIException;

  public GroupSettings getGroupSettings() throws NodeManagerAPIException;

  public GroupSettingsVersion getGroupSettingsVersion() throws NodeManagerAPIException;

}

package com.fenlefen.api.domain.service;

import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyVersion;
import com.fenlefen.domain.rbac.AdminUsersVersion;

/**
 * Interface defining services to be provided for interactions at a publishing node.
 *
 */
public interface DomainService {

    /**
     * Updates the remote service's admin store according to the new data provided by the admin store parameter.
     * The new admin store data should be provided to the remote service in a transaction that should be committed at the remote service.
     * 
     * @param newAdminUserStore The admin store data object.
     * @return An {@link AdminUserStore} representing the updated local admin store data.
     * @throws NodeManagerAPIException if the remote service update fails for any reason.
     */
    public AdminUserStore updateAdminUserStore(AdminUserStore newAdminUserStore) throws NodeManagerAPIException;
    
    /**
     * Obtains the remote admin user store data from the remote service.
     * @return an {@link AdminUserStore} object containing the admin user store data of the remote service instance.
     * @throws NodeManagerAPIException
     */
    public AdminUserStore getAdminUserStore() throws NodeManagerAPIException;
    
    /**
     * Builds the version from the given store's version and timestamp. The implementations here
     * make no service call for this.
     */
    public AdminUsersVersion getAdminUsersVersion(AdminUserStore adminUserStore) throws NodeManagerAPIException;
    
    /**
     * Reads the version of the service's current admin store. The remote implementation returns
     * null instead of throwing when the read fails or the status is not 200.
     */
    public AdminUsersVersion getAdminUsersVersion() throws NodeManagerAPIException;
    
    /**
     * Updates the remote services topology according to the new data provided by the topology parameter.
     * Implementation of this method should include any required creation of new topology groups on the remote service and set and commit of the new topology data.
     * @param newTopology a new topology that should replace the existing topology
     * @return a topology object representing the updated remote service topology data
     * @throws NodeManagerAPIException
     */
    public Topology updateTopology(Topology newTopology) throws NodeManagerAPIException;
    /**
     * Reads the service's current topology. updateTopology diffs against this result to decide
     * which groups to create or update.
     */
    public Topology getTopology() throws NodeManagerAPIException;
    public TopologyVersion getTopologyVersion() throws NodeManagerAPIException;
    /**
     * Derives the version from the given topology's version and timestamp. The implementations
     * here make no service call for this.
     */
    public TopologyVersion getTopologyVersion(Topology topology) throws NodeManagerAPIException;
}

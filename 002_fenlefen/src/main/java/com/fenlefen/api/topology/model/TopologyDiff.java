package com.fenlefen.api.topology.model;

import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * TopologyDiff
 *
 * Given two different topologies, it is generally useful to know which components
 * are to be added to one to make it "equal" to the other. This tool provides the
 * functionality to do a limited "diff" between two topology, between a local store,
 * and a local store plus an update store with content.
 *
 */
public class TopologyDiff {
    
    /*
     * Topology to merge update into
     */
    private Topology local;
    
    /*
     * Topology to merge into local
     */
    private Topology updated;
    
    /**
     * Create a TopologyDiff from two different topologies
     * @param local Topology to merge into
     * @param updated Topology to merge from
     */
    public TopologyDiff(Topology local, Topology updated){
    	// Both versions are read only when debug tracing is on, so building the message costs
    	// nothing otherwise.
    	if (Trace.isDebugEnabled()) {
    		Trace.debug(String.format("Creating TopologyDiff between '%s' and '%s'", local.getTopologyVersion(), updated.getTopologyVersion()));
    	}
    	
        // The topologies are kept as given; every diff method re-reads their ids on each call.
        this.local = local;
        this.updated = updated;
    }

    /**
     * Get hosts diff.
     *
     * Any hosts that exist in update but not in local are to the retrieved
     * @return list of hosts to add
     */
    public List<String> getHostsToAdd() {
        // Hosts to add are those in updated but not in local. For example, local [a, b] and
        // updated [b, c] give [c].
        return getRemainingIds(this.updated.getHostIds(), this.local.getHostIds());
    }
    
    /**
     * Get hosts diff.
     *
     * Any hosts that exist in local but not in update are to the retrieved
     * @return list of hosts to remove
     */
    public List<String> getHostsToRemove() {
        // Hosts to remove are those in local but not in updated. With local [a, b] and updated [b,
        // c] this gives [a].
        return getRemainingIds(this.local.getHostIds(), this.updated.getHostIds());
    }
    
    /**
     * Get groups diff.
     *
     * Any groups that exist in update but not in local are to the retrieved
     * @return list of groups to add
     */
    public List<String> getGroupsToAdd() {
        // Groups to add are the group ids in updated that local lacks.
        return getRemainingIds(this.updated.getGroupIds(), this.local.getGroupIds());
    }

    /**
     * Get groups diff.
     *
     * Any groups that exist in local but not in update are to the retrieved
     * @return list of groups to remove
     */
    public List<String> getGroupsToRemove() {
        // Groups to remove are the group ids in local that updated lacks.
        return getRemainingIds(this.local.getGroupIds(), this.updated.getGroupIds());
    }
    
    /**
     * Get nodemanagers diff.
     *
     * Any nodemanagers that exist in update but not in local are to the retrieved
     * @return list of nodemanagers to add
     */
    public List<String> getNodemanagersToAdd() {
        // Only services of type nodemanager are compared; gateways are diffed separately.
        return getRemainingIds(this.updated.getServiceIds(Topology.ServiceType.nodemanager), this.local.getServiceIds(Topology.ServiceType.nodemanager));
    }

    /**
     * Get nodemanagers diff.
     *
     * Any nodemanagers that exist in local but not in update are to the retrieved
     * @return list of nodemanagers to remove
     */
    public List<String> getNodemanagersToRemove() {
        return getRemainingIds(this.local.getServiceIds(Topology.ServiceType.nodemanager), this.updated.getServiceIds(Topology.ServiceType.nodemanager));
    }
    
    /**
     * Get gateways diff.
     *
     * Any gateways that exist in update but not in local are to the retrieved
     * @return list of gateways to add
     */
    public List<String> getGatewaysToAdd() {
        // Only services of type gateway are compared.
        return getRemainingIds(this.updated.getServiceIds(Topology.ServiceType.gateway), this.local.getServiceIds(Topology.ServiceType.gateway));
    }

    /**
     * Get gateways diff.
     *
     * Any gateways that exist in local but not in update are to the retrieved
     * @return list of gateways to remove
     */
    public List<String> getGatewaysToRemove() {
        return getRemainingIds(this.local.getServiceIds(Topology.ServiceType.gateway), this.updated.getServiceIds(Topology.ServiceType.gateway));
    }
    
    /**
     * Get services to modify.
     *
     * Any services that exist in both local and update but with different properties or configuration will be retrieved
     * @return list of services to modify
     */
    public List<String> getServicesToModify() {
        // Services of all types are compared together. Only ids present in both topologies can be
        // modified; added and removed ids are reported by the other methods.
        List<String> common = getCommonIds(this.local.getServiceIds(), this.updated.getServiceIds());
        return getModifiedElements(this.local.getServicesByIds(common), this.updated.getServicesByIds(common));
    }
    
    /**
     * Get groups to modify.
     *
     * Any groups that exist in both local and update but with different properties will be retrieved
     * @return list of groups to modify
     */
    public List<String> getGroupsToModify() {
        // With local [a, b] and updated [b, c], only b is checked for property changes.
        List<String> common = getCommonIds(this.local.getGroupIds(), this.updated.getGroupIds());
        return getModifiedElements(this.local.getGroupsByIds(common), this.updated.getGroupsByIds(common));
    }
    
    /**
     * Get hosts to modify.
     *
     * Any hosts that exist in both local and update but with different properties will be retrieved
     * @return list of hosts to modify
     */
    public List<String> getHostsToModify() {
        List<String> common = getCommonIds(this.local.getHostIds(), this.updated.getHostIds());
        return getModifiedElements(this.local.getHostsByIds(common), this.updated.getHostsByIds(common));
    }

    /**
     * Common helper for list operations, remove items from primary that are contained in remove
     * @param primary contains all items except those to remove
     * @param remove list with items to remove from primary
     * @return The reduced list
     */
    private List<String> getRemainingIds(List<String> primary, List<String> remove) {
        // The primary list is changed in place and returned. removeAll drops every occurrence of
        // each matching id, so duplicates in primary are all removed.
        primary.removeAll(remove);
        return primary;
    }

    /**
     * Common helper for list operations, remove items from primary that are not contained in retain
     * @param primary is the list to reduce
     * @param retain contains all items to keep in the primary list
     * @return The reduced list
     */
    private List<String> getCommonIds(List<String> primary, List<String> retain) {
        // The primary list is changed in place and returned. Duplicates in primary that are in
        // retain are all kept.
        primary.retainAll(retain);
        return primary;
    }
    
    /**
     * Pairs elements from the two collections by id and reports the id when same() says they
     * differ. Every pair is compared, so the cost grows as the product of the two sizes. An id
     * found more than once in newer can be reported more than once.
     */
    private <T extends TopologyElement> List<String> getModifiedElements(Collection<T> original, Collection<T> newer) {
        List<String> modified = new ArrayList<>();
        
        for (TopologyElement e : original) {
            for (TopologyElement ne : newer) {
                if (e.getId().equals(ne.getId()) && !e.same(ne)) {
                    modified.add(e.getId());
                }
            }
        }
        
        return modified;
    }
    
    
    /* Various utility tools, for printing the lists to the trace log */
    public void printElements(String message, List<String> list) {
        // Nothing is logged, not even the message, unless debug tracing is enabled.
        if (Trace.isDebugEnabled()) {
            Trace.debug(message);
            for (String key: list) {
                Trace.debug(key);
            }
        }
    }
    
    /**
     * Always logs at info level, one line for the message and one per id.
     */
    public void infoPrintElements(String message, List<String> list) {
    	Trace.info(message);
    	for (String key: list) {
    		Trace.info(key);
    	}
    }
    
    /**
     * Each getter recomputes its list from the topologies, so this runs the full diff once per
     * line.
     */
    public void infoPrintDiff() {
    	infoPrintElements("Hosts to add are:", getHostsToAdd());
    	infoPrintElements("Hosts to remove are:", getHostsToRemove());
    	infoPrintElements("Groups to add are:", getGroupsToAdd());
    	infoPrintElements("Groups to remove are:", getGroupsToRemove());
    	infoPrintElements("Nodemanagers to add are:", getNodemanagersToAdd());
    	infoPrintElements("Nodemanagers to remove are:", getNodemanagersToRemove());
    	infoPrintElements("Gateways to add are:", getGatewaysToAdd());
    	infoPrintElements("Gateways to remove are:", getGatewaysToRemove());
    	infoPrintElements("Services to modify", getServicesToModify());
    	infoPrintElements("Groups to modify", getGroupsToModify());
    	infoPrintElements("Hosts to modify", getHostsToModify());
    }

}

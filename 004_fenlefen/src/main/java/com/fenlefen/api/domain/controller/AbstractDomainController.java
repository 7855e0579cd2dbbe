package com.fenlefen.api.domain.controller;

import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base for the domain controllers. Every lookup calls getTopology() again, so each result reflects
 * the topology held by TopologyResource at the time of that call.
 */
public abstract class AbstractDomainController {

    public Topology getTopology() {
        return TopologyResource.getTopology();
    }
    
    /**
     * For the current topology return all Node Managers
     *
     * @return all NodeManagers in the topology, can be admin NM or basic
     */
    public Collection<Service> getNodeManagers() {
        Topology topology = getTopology();
        Collection<Service> nodeManagers = topology.getServices(Topology.ServiceType.nodemanager); // get all nodeManagers

        return nodeManagers;
    }

    /**
     * For a given topology return only remote Node Managers
     *
     * @return all remote NodeManagers, can be admin NM or basic
     */
    public Collection<Service> getRemoteNodeManagers() {
        Topology topology = getTopology();
        Collection<Service> nodeManagers = topology.getServices(Topology.ServiceType.nodemanager); // get all nodeManagers

        // remove us from list 
        Service localService = topology.getService(getLocalServiceId());
        // Removal happens in place, so the returned collection must be modifiable. If the local
        // service is not one of the node managers, the list is left unchanged.
        nodeManagers.remove(localService);

        return nodeManagers;
    }

    /**
     * Get remote admin NMs
     *
     * @return remote Node Managers, each with 'admin' tag
     */
    public Collection<Service> getRemoteAdminNodeManagers() {
        Collection<Service> nodeManagers = getRemoteNodeManagers(); // get Remote NodeManagers

        // filter basic NodeManagers (without admin tag)
        Iterator<Service> iter = nodeManagers.iterator();
        // Iterator.remove is used because removing through the collection while iterating would
        // throw ConcurrentModificationException.
        while (iter.hasNext()) {
            if (!Topology.isTaggedAsAdminNodeManager(iter.next())) {
                iter.remove();
            }
        }

        return nodeManagers;
    }

    /**
     * Get remote basic NMs i.e. remote NMs without admin tag
     *
     * @return remote Node Managers, each without 'admin' tag
     */
    public Collection<Service> getRemoteBasicNodeManagers() {
        Collection<Service> nodeManagers = getRemoteNodeManagers(); // get Remote NodeManagers

        // filter Admin NodeManagers (with admin tag)
        Iterator<Service> iter = nodeManagers.iterator();
        while (iter.hasNext()) {
            if (Topology.isTaggedAsAdminNodeManager(iter.next())) {
                iter.remove();
            }
        }

        return nodeManagers;
    }
    
    public Collection<Service> getGatewayServicesOnHost() {
        // The host is taken from this process's own service, so only gateways sharing its host are
        // returned.
        return getTopology().getServicesOnHost(getLocalHost().getId(), Topology.ServiceType.gateway);
    }
    
    public Service getLocalService() {
        return getTopology().getService(getLocalServiceId());
    }
    
    public String getLocalServiceId() {
        return com.fenlefen.dwe.Service.getInstance().getID();
    }
    
    public Host getLocalHost() {
        return getTopology().getHost(getLocalService().getHostID());
    }
    
    public List<String> getNodeManagerIds() {
        return getTopology().getServiceIds(Topology.ServiceType.nodemanager);
    }
    
    public boolean isLocalServiceNodeManager() {
        // Returns true only when this process's service ID is listed as a node manager. A gateway
        // gets false.
        if (getNodeManagerIds().contains(getLocalServiceId())) {
            return true;
        }
        return false;
    }
}

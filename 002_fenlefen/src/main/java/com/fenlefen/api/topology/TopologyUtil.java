package com.fenlefen.api.topology;

import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.dwe.Service;

import java.util.Collection;

public abstract class TopologyUtil {

    /**
     * Determines whether the given host is remote, i.e. not the host of the local Node Manager.
     *
     * @param host the host to examine; may not be <code>null</code>.
     * @param topology
     *            the current topology of the system; may not be <code>null</code>.
     * @return <code>false</code> if there is no running service or the host is that of the local
     *         Node Manager; <code>true</code> otherwise.
     */
    public static boolean isRemoteHost(Host host, Topology topology) {
        // With no running service there is no local Node Manager ID to compare, so every host
        // counts as local.
        if( Service.getInstance( ) == null )
            return false;

        String localNodeManagerId = Service.getInstance().getID();

        com.fenlefen.api.topology.model.Service localNodeManager = topology.getService(localNodeManagerId);
        // If the local Node Manager is missing from the topology, no host can match it, so the
        // host is treated as remote.
        if (localNodeManager == null) return true;

        return !host.getId().equals( localNodeManager.getHostID());
    }

    /**
     * Determines whether the given service is a Node Manager other than the local one.
     *
     * @param service
     *            the service to examine; may not be <code>null</code>.
     * @param topology
     *            the current topology of the system; may not be <code>null</code>.
     * @return a boolean indicating whether the service is a remote Node Manager.
     */
    public static boolean isRemoteNodeManager(com.fenlefen.api.topology.model.Service service, Topology topology) {
        // Like isRemoteHost, with no running service there is nothing to compare, so this gives false.
        if( Service.getInstance( ) == null )
            return false;
        String localServiceId = Service.getInstance( ).getID();
        if (service.getId().equals(localServiceId)) return false;
        Collection<com.fenlefen.api.topology.model.Service> allNodeManagers = topology.getServices(Topology.ServiceType.nodemanager);
        // True only for a Node Manager listed in the topology; any other service type gives false.
        return allNodeManagers.contains(service);
    }

}

/*
 * Gives domain controllers lookups built on the topology: the node managers in the domain, which
 * of them are remote or admin, the gateways on the local host, and whether the local process is a
 * node manager. Each call fetches the topology again from TopologyResource and identifies the
 * local process by the id of the running service singleton.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.topology.TopologyResource;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.Topology.ServiceType;
import com.fenlefen.nm.NodeManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDomainController {

	public Topology getTopology() {
		return TopologyResource.getTopology();
	}

	public Collection<Service> getNodeManagers() {
		Topology topology = getTopology();
		return topology.getServices(ServiceType.nodemanager);
	}

	/**
	 * Removes the local service's entry from the collection the topology returned, leaving node
	 * managers on other processes.
	 */
	public Collection<Service> getRemoteNodeManagers() {
		Topology topology = getTopology();
		Collection<Service> nodeManagers = topology.getServices(ServiceType.nodemanager);
		Service localService = topology.getService(getLocalServiceId());
		nodeManagers.remove(localService);
		return nodeManagers;
	}

	/**
	 * Filters the remote node managers in place through the iterator, keeping only those tagged as
	 * admin; the basic variant below keeps the rest.
	 */
	public Collection<Service> getRemoteAdminNodeManagers() {
		Collection<Service> nodeManagers = getRemoteNodeManagers();
		Iterator<Service> iter = nodeManagers.iterator();
		while(iter.hasNext()) {
			if (!Topology.isTaggedAsAdminNodeManager(iter.next())) {
				iter.remove();
			}
		}
		return nodeManagers;
	}

	public Collection<Service> getRemoteBasicNodeManagers() {
		Collection<Service> nodeManagers = getRemoteNodeManagers();
		Iterator<Service> iter = nodeManagers.iterator();
		while(iter.hasNext()) {
			if (Topology.isTaggedAsAdminNodeManager(iter.next())) {
				iter.remove();
			}
		}
		return nodeManagers;
	}

	public Collection<Service> getGatewayServicesOnHost() {
		return getTopology().getServicesOnHost(getLocalHost().getId(), ServiceType.gateway);
	}

	public Service getLocalService() {
		return getTopology().getService(getLocalServiceId());
	}

	public String getLocalServiceId() {
		return com.fenlefen.dwe.Service.getInstance().getID();
	}

	public Host getLocalHost() {
		// Resolves the host through the local service's host id, so it depends on the local
		// service being present in the topology.
		return getTopology().getHost(getLocalService().getHostID());
	}

	public List<String> getNodeManagerIds() {
		return getTopology().getServiceIds(ServiceType.nodemanager);
	}

	public boolean isLocalServiceNodeManager() {
		return getNodeManagerIds().contains(getLocalServiceId());
	}

	/**
	 * Unlike the topology checks above, this asks the local node manager's topology certificate.
	 */
	public boolean isAdminNodeManager() {
		return NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager();
	}
}

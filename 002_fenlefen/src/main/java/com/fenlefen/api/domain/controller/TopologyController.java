/*
 * Derives topologies from the domain topology and changes it. writeLocalHostTopology builds a
 * reduced topology with just the local host and its services, and writes it as JSON to the groups
 * directory. addTopologyGraft merges the new hosts and groups of a second topology into the domain
 * topology, then raises its version.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.api.topology.model.TopologyDiff;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class TopologyController extends AbstractDomainController {

	public Topology writeLocalHostTopology(){
		Topology localTopology = new Topology();
		Host localHost = getLocalHost();
		Topology domainTopology = getTopology();
		localTopology.addHost(localHost);
		Collection<Service> services = domainTopology.getServicesOnHost(localHost.getId());
		// Keyed by group id, so each group is copied once and collects every local service that
		// belongs to it.
		Map<String, Group> localGroups  = new HashMap<String, Group>();
		for(Service service : services) {
			Group g = domainTopology.getGroupForService(service.getId());
			Group copy = null;
			if(localGroups.containsKey(g.getId()))
				copy = localGroups.get(g.getId());
			else {
				// Only the id and name are copied, so the local group holds only this host's
				// services and not all of the domain group's members.
				copy = new Group();
				copy.setId(g.getId());
				copy.setName(g.getName());
				localGroups.put(copy.getId(), copy);
			}
			copy.addService(service);
		}
		for(String key : localGroups.keySet())
			localTopology.addGroup(localGroups.get(key));
		
		// The id combines the domain and host ids, for example domain d1 and host h2 give d1_h2.
		// Version, timestamp and other settings are carried over from the domain topology.
		localTopology.setId(domainTopology.getId()+"_" + localHost.getId());
		localTopology.setVersion(domainTopology.getVersion());
		localTopology.setProductVersion(domainTopology.getProductVersion());
		localTopology.setTimestamp(domainTopology.getTimestamp());
		localTopology.setEmtEnabled(domainTopology.isEmtEnabled());
		
		Trace.debug("serializing topology to JSON file");			
		JSONOnDisk<Topology> writer = new JSONOnDisk<Topology>();
		writer.write(localTopology, ApiUtil.getGroupsDir(), "topology_"+localHost.getName()+".json");
		
		return localTopology;
	}

	/**
	 * Merges the new Hosts, Groups and Gateways of the graft into the domain Topology.
	 * @param graft the Topology to merge in
	 * @return the domain Topology after the changes are made
	 * @throws WebApplicationException with status CONFLICT if the graft adds no Hosts, Groups or Gateways
	 */
	public Topology addTopologyGraft(Topology graft){
		Topology domainTopology = getTopology();
		TopologyDiff diff = new TopologyDiff(domainTopology, graft);
		// A graft that adds no host, group or gateway is rejected with CONFLICT. The response body
		// carries the current domain topology.
		if(diff.getHostsToAdd().size() == 0 && diff.getGroupsToAdd().size() == 0  && diff.getGatewaysToAdd().size() == 0)
			throw new WebApplicationException(
					Response.status(Response.Status.CONFLICT).entity(
							new ApiResponse(domainTopology)).build());
		for (String id : diff.getHostsToAdd())
			domainTopology.addHost(graft.getHost(id));

		// Every graft group is looked at, not only the new ones. Services of a group the domain
		// already has are added to that group, and unknown groups are added whole.
		for (Group graftGroup : graft.getGroups()) {
			String id = graftGroup.getId();				
			if (domainTopology.hasGroup(id)) {
				Group domainGroup = domainTopology.getGroup(id);
				for (Service gw : graftGroup.getServices())
					domainGroup.addService(gw);
			} else
				domainTopology.addGroup(graftGroup);
		}
		updateVersion(domainTopology);
		return domainTopology;
	}

	private void updateVersion(Topology t){
		// Each accepted graft raises the version by one, for example 4 to 5, and stamps the
		// current time.
		t.setVersion(t.getVersion()+1);
		t.setTimestamp(System.currentTimeMillis());
	}
}

/*
 * Builds a per-host view of the domain topology and merges external topologies into it, starting
 * from the domain topology and local host that AbstractDomainController supplies.
 * writeLocalHostTopology keeps the local host, its services and copies of the groups that hold
 * them, then saves the result as JSON in the groups directory. addTopologyGraft applies a
 * TopologyDiff between domain and graft, answers 409 when it finds nothing to add, otherwise adds
 * hosts and groups in place and bumps version and timestamp.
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

    public Topology writeLocalHostTopology() {

        Topology localTopology = new Topology();
        Host localHost = getLocalHost();
        Topology domainTopology = getTopology();

        localTopology.addHost(localHost);

        // For every service on the local host, find the corresponding group
        // and create a corresponding group in the local topology.
        Collection<Service> services = domainTopology.getServicesOnHost(localHost.getId());
        // Keyed by group id so services of one group share a copy: services A and B in g1 and C in
        // g2 give two copies, g1 holding A and B. Copies carry only id and name.
        Map<String,Group> localGroups = new HashMap<String,Group>();
        for (Service service:services) {
            Group g = domainTopology.getGroupForService(service.getId());
            Group copy = null;
            if (localGroups.containsKey(g.getId())) {
                copy = localGroups.get(g.getId());
            } else {
                copy = new Group();
                copy.setId(g.getId());
                copy.setName(g.getName());
                localGroups.put(copy.getId(), copy);
            }

            copy.addService(service);
        }

        for (String key:localGroups.keySet()) {
            localTopology.addGroup(localGroups.get(key));
        }

        // Id joins domain and host ids, e.g. "d1_h2"; version and timestamp are copied, not
        // bumped.
        localTopology.setId(domainTopology.getId() +"_"+ localHost.getId());
        localTopology.setVersion(domainTopology.getVersion());
        localTopology.setProductVersion(domainTopology.getProductVersion());
        localTopology.setTimestamp(domainTopology.getTimestamp());
        localTopology.setEmtEnabled(domainTopology.isEmtEnabled());

        // Write to JSON file.
        Trace.debug("serializing topology to JSON file");
        JSONOnDisk<Topology> writer = new JSONOnDisk<Topology>();
        // The file name uses the host's name, not its id.
        writer.write(localTopology, ApiUtil.getGroupsDir(),
                "topology_" + localHost.getName() + ".json");

        return localTopology;
    }

    public Topology addTopologyGraft(Topology graft) {

        Topology domainTopology = getTopology();

        TopologyDiff diff = new TopologyDiff(domainTopology, graft);

        // The 409 body carries the unchanged domain topology.
        if (diff.getHostsToAdd().size() == 0 &&
            diff.getGroupsToAdd().size() == 0 &&
            diff.getGatewaysToAdd().size() == 0) {
            // Nothing to add or change.
            throw new WebApplicationException(Response.status
                (Response.Status.CONFLICT).entity(new ApiResponse<Topology>(domainTopology)).build());
        }

        // Hosts for this topology.
        for (String id:diff.getHostsToAdd()) {
            domainTopology.addHost(graft.getHost(id));
        }

        // Walks every graft group, not only the diff's new ones; existing groups receive all the
        // graft group's services, and whether a duplicate service is added depends on
        // Group.addService.
        for (Group graftGroup:graft.getGroups()) {
            String id = graftGroup.getId();
            if (domainTopology.hasGroup(id)) {
                // Group already exists in the domain; only its services are added.
                Group domainGroup = domainTopology.getGroup(id);
                for (Service gw:graftGroup.getServices()) {
                    domainGroup.addService(gw);
                }
            } else {
                domainTopology.addGroup(graftGroup);
            }
        }

        // The domain topology is changed in place before being returned.
        updateVersion(domainTopology);

        return domainTopology;
    }

    private void updateVersion(Topology t) {
        // Each successful graft raises the version by one and stamps the current epoch
        // milliseconds.
        t.setVersion(t.getVersion()+1);
        t.setTimestamp(System.currentTimeMillis());
    }


}

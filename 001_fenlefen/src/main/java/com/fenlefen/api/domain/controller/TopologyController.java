/*
 * Derives a per-host slice of the domain topology and writes it to disk as JSON, merges add-only
 * grafts into the domain topology, and switches the domain FIPS flag on or off. The graft and FIPS
 * methods change the object returned by getTopology in place and return it. Each of them ends in
 * updateVersion, so the result carries a higher version and a fresh timestamp. FIPS changes first
 * pass checkFipsAccess, which raises a 403 unless this node manager's topology certificate marks
 * it as an admin node manager.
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
import com.fenlefen.nm.NodeManager;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class TopologyController extends AbstractDomainController {

  public TopologyController() {
    super();
  }

  /*
   * Remove services which belong to other hosts in the topology, write the result to disk and return it
   */
  public Topology writeLocalHostTopology() {
    // The local topology starts empty and holds only this host, its services and the groups those
    // services belong to.
    Topology localTopology = new Topology();
    Host localHost = getLocalHost();
    Topology domainTopology = getTopology();

    // Add the local host
    localTopology.addHost(localHost);
    // Add the services on this host
    Collection<Service> services = domainTopology.getServicesOnHost(localHost.getId());

    // Keyed by group id so each domain group is copied once, however many of its services run
    // here. For example, with s1 and s2 in g1 and s3 in g2, the result has two groups, and g1
    // holds s1 and s2.
    Map<String, Group> localGroups = new HashMap<String, Group>();
    for (Service service : services) {
      Group g = domainTopology.getGroupForService(service.getId());
      Group copy = null;
      if (localGroups.containsKey(g.getId())) {
        copy = localGroups.get(g.getId());
      } else {
        // The copy takes only the id and name, so it ends up holding just the services found on
        // this host, not every service in the domain group.
        copy = new Group();
        copy.setId(g.getId());
        copy.setName(g.getName());
        localGroups.put(copy.getId(), copy);
      }
      copy.addService(service);
    }

    for (String key : localGroups.keySet()) {
      localTopology.addGroup(localGroups.get(key));
    }
    // Copy over the other metadata
    localTopology.setId(domainTopology.getId() + "_" + localHost.getId());
    localTopology.setVersion( domainTopology.getVersion() );
    localTopology.setProductVersion( domainTopology.getProductVersion() );
    localTopology.setTimestamp( domainTopology.getTimestamp() );

    Trace.debug("serializing topology to JSON file");
    JSONOnDisk<Topology> writer = new JSONOnDisk<Topology>();
    // For a host named "alpha" the file is topology_alpha.json in the groups directory.
    writer.write(localTopology, ApiUtil.getGroupsDir(), "topology_" + localHost.getName() + ".json");
    return localTopology;
  }

  /*
   * Non-response modifying topology changes - only additions are permitted
   */

  public Topology addTopologyGraft(Topology graft) {
    Topology domainTopology = getTopology();
    TopologyDiff diff = new TopologyDiff(domainTopology, graft);
    // A graft that adds no host, group or gateway is rejected with 409 Conflict, and the current
    // domain topology is sent as the response body.
    if ( (diff.getHostsToAdd().size() == 0) &&
         (diff.getGroupsToAdd().size() == 0) &&
         (diff.getGatewaysToAdd().size() == 0) ) {
      // throw a 409 since we have no difference and therefore we are rejecting this graft
      throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new ApiResponse<Topology>(domainTopology)).build());
    }
    // Only hosts the diff reports as new are taken from the graft.
    for ( String id : diff.getHostsToAdd() ) {
      domainTopology.addHost( graft.getHost(id) );
    }
    // Every graft group is walked, not just those the diff reports. A group already in the domain
    // gets all of the graft group's services added, and an unknown group is added whole.
    for ( Group graftGroup : graft.getGroups() ) {
      String id = graftGroup.getId();
      if ( domainTopology.hasGroup(id) ) {
        Group domainGroup = domainTopology.getGroup(id);
        for ( Service gw : graftGroup.getServices() ) {
          domainGroup.addService( gw );
        }
      } else {
        domainTopology.addGroup( graftGroup );
      }
    }
    // Bumped only after every addition, so the returned topology carries the new version.
    updateVersion( domainTopology );
    return domainTopology;
  }

  /*
   * FIPS Controls; FIPS is controlled on the Domain via the Admin, and cannot be modified per-host
   */

  public Topology enableFips() {
    checkFipsAccess();
    Topology t = getTopology();
    t.setFips(true);
    updateVersion(t);
    return t;
  }
  public Topology disableFips() {
    checkFipsAccess();
    Topology t = getTopology();
    t.setFips(false);
    updateVersion(t);
    return t;
  }

  /**
   * Relies on the topology certificate, so FIPS can change only on an admin node manager; the
   * per-host slice has no say in it.
   */
  private void checkFipsAccess() {
    if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
      ApiUtil.throwWebApplicationException( 
          Response.status(Response.Status.FORBIDDEN).build(), 
          "Domain FIPS setting can only be modified on an Admin Node Manager");
    }
  }

  /**
   * For example, version 4 becomes 5, with the timestamp set to the current time in milliseconds.
   */
  private void updateVersion(Topology t) {
    t.setVersion( t.getVersion() + 1 );
    t.setTimestamp( System.currentTimeMillis() );
  }

}

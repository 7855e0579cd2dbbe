/*
 * Holds an in-memory model of a deployment topology: hosts, groups whose services run on those
 * hosts, a version and timestamp, and per-type counters for generating IDs. Hosts and groups are
 * kept in TreeSets, so iteration follows the elements' own ordering. Service lookups have no
 * separate index: they scan every group and ask each one for its services, so the group collection
 * is the single place where services live. New IDs come from generateID, while reserveId moves a
 * counter past IDs that already exist. clone makes new collections, and filteredTopology uses such
 * a copy to derive a reduced view without changing this instance.
 */
package com.fenlefen.api.topology.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Unknown JSON properties are skipped on read, and propOrder fixes the order of the listed
 * elements in XML output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlType(propOrder={"id","version", "timestamp", "productVersion","hosts", "groups", "uniqueIdCounters"})
public class Topology implements Cloneable {


	// Tag key that marks a node manager service as an admin node manager; only the key's presence
	// with a non-null value is tested.
	public static final String ADMIN_NODE_MANAGER_TAG = "internal_admin_nm";
	
	// Each constant has its own ID prefix in getPrefix, which generateID and reserveId rely on.
	public static enum EntityType {
		Host,
		Group,
		Gateway,
		NodeManager
	}
	
	public static enum ServiceType {
		gateway,
		nodemanager
	}
	
	
	
	@XmlElement
	private String id;
	
	@XmlElement
	private int version;

	@XmlElement
	private long timestamp;

	@XmlElement
	private String productVersion;
		
	// Not named in propOrder above, unlike the other elements.
	@XmlElement
	private boolean emtEnabled=false;
	
	@XmlElement
	private Collection<Host> hosts = new TreeSet<Host>();
	
	@XmlElement
	private Collection<Group> groups = new TreeSet<Group>();
	
	// Maps each entity type to the next number generateID will hand out; a missing entry means
	// numbering starts at 1.
	@XmlElement
	private Map<EntityType,Integer> uniqueIdCounters = new HashMap<EntityType,Integer>();
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	@JsonIgnore
	public TopologyVersion getTopologyVersion() {
		// Built fresh on each call from version and timestamp; @JsonIgnore keeps it out of the
		// JSON form.
		return new TopologyVersion(version, timestamp);
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public boolean isEmtEnabled() {
		return emtEnabled;
	}

	public void setEmtEnabled(boolean emtEnabled) {
		this.emtEnabled = emtEnabled;
	}

	// Returns the live collection, so callers that add or remove elements change this topology
	// directly.
	public Collection<Host> getHosts() {
		return hosts;
	}

	public Collection<Host> getHostsByIds(List<String> ids) {
		// Every ID must resolve: an unknown one makes getHost return null, which a naturally
		// ordered TreeSet rejects with NullPointerException.
		Collection<Host> hsts = new TreeSet<Host>();
		for (String id : ids) {
			hsts.add(getHost(id));
		}

		return hsts;
	}

	public void setHosts(Collection<Host> hosts) {
		this.hosts = hosts;
	}
	
	public void addHost(Host host) {
		this.hosts.add(host);
	}
	
	public void removeHost(Host host) {
		this.hosts.remove(host);
	}

	public Collection<Group> getGroups() {
		return groups;
	}

	public Collection<Group> getGroupsByIds(List<String> ids) {
		// As with hosts, every ID must name an existing group, or the null from getGroup cannot be
		// added to the TreeSet.
		Collection<Group> grps = new TreeSet<Group>();
		for (String id : ids) {
			grps.add(getGroup(id));
		}
		
		return grps;
	}

	public void setGroups(Collection<Group> groups) {
		this.groups = groups;
	}
	
	public Map<EntityType, Integer> getUniqueIdCounters() {
		return uniqueIdCounters;
	}

	public void setUniqueIdCounters(Map<EntityType, Integer> uniqueIdCounters) {
		this.uniqueIdCounters = uniqueIdCounters;
	}

	public void addGroup(Group group) {
		this.groups.add(group);
	}
	
	public void removeGroup(Group group) {
		this.groups.remove(group);
	}
	
	public Group getGroup(String id) {
		// Linear scan in set order; the first group whose ID equals the argument wins, and null
		// means no match.
		for (Group group : groups) {
			if (group.getId().equals(id)) {
				return group;
			}
		}
		
		return null;
	}

	public Group getGroupByName(String name) {
		for (Group group : groups) {
			if (group.getName().equals(name)) {
				return group;
			}
		}

		return null;
	}

	public Group getGroupForService(String serviceID) {
		for (Group group : groups) {
			// Returns the first group, in set order, whose services include the ID.
			if (group.getService(serviceID)!=null) {
				return group;
			}
		}
		
		return null;
	}
	
	public boolean hasGroup(String groupId) {
		for (Group group : groups) {
			if (group.getId().equals(groupId)) {
				return true;
			}
		}
		
		return false;
	}
	
	@XmlTransient
	public Host getHost(String id) {
		for (Host host : hosts) {
			if (host.getId().equals(id)) {
				return host;
			}
		}
		
		return null;
	}
	
	public Host getHostByName(String name) {
		for (Host host : hosts) {
			if (host.getName().equals(name)) {
				return host;
			}
		}
		
		return null;
	}
	
	public void removeHost(String id) {
		// Resolves the ID to the stored instance first, so removal works by that object rather
		// than by a caller-built Host.
		Host host = getHost(id);
		if (host != null)
			hosts.remove(host);
	}
	
	/*
	 * Returns the service using the management port on the host, or null if the port is free
	 */
	public Service portUsedBy(String hostID, int port) {
		// Scans every service of every group; the first service found in iteration order on that
		// host and port is returned.
		for (Group group : groups) {
			for (Service service : group.getServices()) {
				if (service.getHostID().equals(hostID) && service.getManagementPort()==port) {
					return service;
				}
			}
		}

		return null;
	}	
	
	public Collection<Group> getGroups(ServiceType serviceType) {
		Collection<Group> matchedGroups = new TreeSet<Group>();
		for (Group group : groups) {
			// A group is kept if at least one of its services has the given type.
			if (group.getServicesByType(serviceType).size()>0) {
				matchedGroups.add(group);
			}
		}
		
		return matchedGroups;
	}
	
	public Collection<Service> getServices(ServiceType serviceType) {
		Collection<Service> svcs = new TreeSet<Service>();
		for (Group group : groups) {
			// The results are merged into one TreeSet, so services that the set's ordering treats
			// as equal appear once.
			svcs.addAll(group.getServicesByType(serviceType));
		}
		
		return svcs;
	}

	public Collection<Service> getServices() {
		Collection<Service> svcs = new TreeSet<Service>();
		for (Group group : groups) {
			svcs.addAll(group.getServices());
		}
		
		return svcs;
	}

	public Collection<Service> getServicesByIds(List<String> ids) {
		Collection<Service> svcs = new TreeSet<Service>();
		for (String id : ids) {
			svcs.add(getService(id));
		}
		
		return svcs;
	}

	public Service getService(String serviceID) {
		for (Group group : groups) {
			Service service = group.getService(serviceID);
			if (service!=null) {
				return service;
			}
		}
		
		return null;
	}
	
	public Service getServiceByName(String name) {
		for (Group group : groups) {
			Service service = group.getServiceByName(name);
			if (service!=null) {
				return service;
			}
		}
		
		return null;
	}

	
	public Service getService(ServiceType serviceType,String tagname, String tagvalue) {
		// The null check before equals means services without the tag are skipped; if tagvalue is
		// null, no service matches.
		Collection<Service> services = getServices(serviceType);
		for (Service service : services) {
			if (service.getTags().get(tagname)!=null && service.getTags().get(tagname).equals(tagvalue)) {
				return service;
			}
		}
		
		return null;
	}
	
	public Collection<Service> getServices(ServiceType serviceType,String tagname, String tagvalue) {
		Collection<Service> svcsMatchingTag = new TreeSet<Service>();
		Collection<Service> services = getServices(serviceType);
		for (Service service : services) {
			if (service.getTags().get(tagname)!=null && service.getTags().get(tagname).equals(tagvalue)) {
				svcsMatchingTag.add(service);
			}
		}
		
		return svcsMatchingTag;
	}
	
	/*
	 * create a new topology that contains only the groups with matching service types, dropping empty groups
	 */
	public Topology filteredTopology(List<ServiceType> serviceTypes) {
		// Works on a clone, so removing groups below leaves this topology's own collections
		// unchanged.
		Topology filtered = (Topology) this.clone();
		// A null or empty type list skips the type filter, but the empty-group pass below still
		// runs.
		if (serviceTypes!=null && serviceTypes.size()>0) {
			// Groups are collected first and removed after the loop, because removing from a
			// TreeSet while iterating over it throws ConcurrentModificationException.
			Collection<Group> toRemove = new ArrayList<Group>();
			for (Group group : filtered.groups) {
				if (!matchServiceType(group, serviceTypes)) {
					toRemove.add(group);
				}
			}
			for (Group group : toRemove) {
				filtered.groups.remove(group);
			}
		}
		
		// A group left with no services is dropped whatever the filter; hosts are never filtered.
		Collection<Group> toRemove = new ArrayList<Group>();
		for(Group group:filtered.groups) {
            if(group.getServices().size()==0) {
                toRemove.add(group);
            }
        }
        for(Group group:toRemove) {
            filtered.groups.remove(group);
        }
		
		return filtered;
	}
	
	private boolean matchServiceType(Group group,List<ServiceType> serviceTypes) {
		// Returns true as soon as any listed type has a service in the group.
		for (ServiceType type : serviceTypes) {
			if (group.getServicesByType(type).size()>0) {
				return true;
			}
		}
		return false;
	}
	
	public Collection<Service> getServicesOnHost(String hostID,ServiceType serviceType) {
		Collection<Service> svcs = new TreeSet<Service>();
		
		for (Group group : groups) {
			svcs.addAll(group.getServicesOnHost(hostID, serviceType));
		}
		
		return svcs;
	}
	
	public Collection<Service> getServicesOnHost(String hostID) {
		Collection<Service> svcs = new TreeSet<Service>();
		for (Group group : groups) {
			svcs.addAll(group.getServicesOnHost(hostID));
		}
		return svcs;
	}
	
	public Collection<Service> getServicesOnHostInGroup(String hostID, String groupID, ServiceType serviceType) {
		Collection<Service> svcs = new TreeSet<Service>();
		
		for (Group group : groups) {
			// Group IDs are compared by equals, so an unknown groupID gives an empty result, not
			// null.
			if (group.getId().equals(groupID)) {
				svcs.addAll(group.getServicesOnHost(hostID, serviceType));
			}
		}
		
		return svcs;
	}
	
	public boolean doesServiceRunOnHost(String hostID) {
		for (Group group : groups) {
			for (Service service : group.getServices()) {
				if (service.getHostID().equals(hostID)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public Set<String> getHostsForGroup(String groupID) {
		Set<String> hostIDs = new HashSet<String>();

		// The group must exist; a null from getGroup makes the loop throw.
		Group group = getGroup(groupID);
		for (Service service : group.getServices()) {
			// Collecting into a set gives each host once, even when several services share it.
			hostIDs.add(service.getHostID());
		}
		
		return hostIDs;
	}
	
	public Collection<Group> getGroupsForHost(String hostID,ServiceType serviceType) {
		// A HashSet is used here, so the result has no defined order, unlike the TreeSet-based
		// lookups.
		Set<Group> matchingGroups = new HashSet<Group>();
		
		for (Group group : groups) {
			if (group.getServicesOnHost(hostID, serviceType).size()>0) {
				matchingGroups.add(group);
			}
		}
		
		return matchingGroups;
	}
	
	/**
	 * Checks whether a service is a node manager tagged as an admin node manager.
	 * 
	 * @param service the service to check
	 * @return true iff the service has been tagged as an admin node manager
	 */
	public static boolean isTaggedAsAdminNodeManager(Service service) {
		return service.getType() == ServiceType.nodemanager && service.getTags().get(ADMIN_NODE_MANAGER_TAG) != null;
	}
	
	@XmlTransient
	/**
	 * Collects the services of node manager groups that carry the admin node manager tag.
	 * 
	 * @return A list of services tagged to be admin node managers
	 */
	public List<Service> taggedAdminNodeManagers() {
		List<Service> adminNodeManagers = new ArrayList<Service>();
		// Picks groups with at least one node manager, then checks the admin tag on every service
		// of those groups.
		Collection<Group> groups = getGroups(ServiceType.nodemanager);
		for (Group group : groups) {
			for (Service nodeManager : group.getServices()) {
				if (nodeManager.getTags().get(ADMIN_NODE_MANAGER_TAG) != null) {
					adminNodeManagers.add(nodeManager);
				}
			}
		}
		return adminNodeManagers;
	}
	
	/**
	 * The list of tagged admin node managers, with the local node manager removed
	 * 
	 * @return The tagged admin node managers excluding the service of the local process
	 */
	@XmlTransient
	public List<Service> nonLocalTaggedAdminNodeManagers() {
		final List<Service> adminNodeManagers = taggedAdminNodeManagers();
		// Looks up the service whose ID is the local process's ID; if none is found, nothing is
		// removed.
		final Service localNodeManager = this.getService(com.fenlefen.dwe.Service.getInstance().getID());
		adminNodeManagers.remove(localNodeManager);
		return adminNodeManagers;
	}
	
	public String generateID(EntityType type) {
		String id = null;
		String prefix = getPrefix(type);
		// Example: with no stored counter for Host, counter becomes 1, the ID is "host-1", and 2
		// is stored; the next call yields "host-2".
		Integer counter = uniqueIdCounters.get(type);
		if (counter==null) {
			counter = 1;
		}
		
		id = prefix + counter;
		uniqueIdCounters.put(type, ++counter);
		
		return id;
	}
	
	private String getPrefix(EntityType type) {
		switch (type) {
		case Host:
			return "host-";
		case Group:
			return "group-";
		case Gateway:
			return "instance-";
		case NodeManager:
			return "nodemanager-";
		}
		
		// Every constant is handled by the switch, so this return is reached only if a new type is
		// added without a prefix.
		return "";
	}
	
	public static ServiceType getServiceType(String serviceID) {
		if (serviceID != null) {
			// Example: "nodemanager-3" splits into "nodemanager" and "3" and maps to nodemanager.
			// Null, an empty string or an unknown prefix returns null. The two prefixes match
			// those of getPrefix.
			String[] parts = serviceID.split("-");
			switch (parts[0]) {
			case "instance"    : return ServiceType.gateway;
			case "nodemanager" : return ServiceType.nodemanager;
			}
		}
		
		return null;
	}
	
	public void reserveId(EntityType type,String idStr) {
		// Example: type Host and "host-7" strip to "7", giving 7; a remainder that is not a number
		// throws NumberFormatException.
		int value = new Integer(idStr.replace(getPrefix(type), "")).intValue();
		Integer counter = uniqueIdCounters.get(type);
		// The counter only moves forward: with a stored 5 it becomes 8 so generateID cannot repeat
		// 7, and a stored 10 stays as it is.
		if (counter==null || (counter.intValue()<=value)) {
			uniqueIdCounters.put(type, value+1);
		}
	}
	
	
	@Override
	public Object clone() {
		Topology o = null;
		try {
			// super.clone copies id, version, timestamp, productVersion and emtEnabled; the
			// collections are rebuilt below.
			o = (Topology) super.clone();
		} catch (CloneNotSupportedException e) {
			Trace.error(e);
			throw new RuntimeException(e);
		}

		// The copy always gets TreeSets, even when setHosts or setGroups stored another collection
		// type, and each element is replaced by its own clone().
		o.hosts = new TreeSet<Host>();
		for (Host h : this.hosts) {
			o.hosts.add((Host)h.clone());
		}
		
		o.groups = new TreeSet<Group>();
		for (Group h : this.groups) {
			o.groups.add((Group)h.clone());
		}
		
		o.uniqueIdCounters = new HashMap<EntityType,Integer>();
		for (EntityType t : this.uniqueIdCounters.keySet()) {
			// A new map stops generateID on the copy from moving this topology's counters.
			o.uniqueIdCounters.put(t, new Integer(this.uniqueIdCounters.get(t).intValue()));
		}

		return o;
	}
	
	@Override
	public String toString() {
		JSONOnDisk<Topology> writer = new JSONOnDisk<Topology>();
		try {
			return writer.asString(this);
		} catch (IOException e) {
			// If JSON output fails, falls back to Object's default identity string instead of
			// throwing.
			return super.toString();
		}
	}
	
	
	@JsonIgnore
	public List<String> getHostIds() {
		return getElementIds(getHosts());
	}
	
	@JsonIgnore
	public List<String> getServiceIds() {
		return getElementIds(getServices());
	}
	
	@JsonIgnore
	public List<String> getServiceIds(ServiceType serviceType) {
		return getElementIds(getServices(serviceType));
	}
	
	@JsonIgnore
	public List<String> getGroupIds() {
		return getElementIds(getGroups());
	}
	
	// IDs are listed in the collection's iteration order, which is the TreeSet ordering for hosts,
	// groups and services here.
	private List<String> getElementIds(Collection<? extends TopologyElement> coll) {
		List<String> ids = new ArrayList<String>();
		for (TopologyElement e : coll) {
			ids.add(e.getId());
		}
		
		return ids;
	}
}

/*
 * The root model of a deployment: hosts, groups of services, and a counter for each entity type
 * that generates sequential IDs. Lookups scan groups and then their services linearly. Results
 * that merge services across groups are TreeSets ordered by service name, so same-named services
 * from different groups collapse into one. filteredTopology works on a deep clone, so the topology
 * it is called on is left unchanged. generateID changes the counter map, which clone copies along
 * with everything else.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.trace.Trace;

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

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * XML elements follow this order, and unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
@XmlType(propOrder={"id","version","timestamp","productVersion","hosts","groups","uniqueIdCounters"})
public class Topology implements Cloneable
{
	@XmlElement private String id;
	@XmlElement private int version;
	@XmlElement private long timestamp;
	@XmlElement private String productVersion;

    // A service carrying this tag key with any non-null value is taken as the admin node manager.
    public final static String ADMIN_NODE_MANAGER_TAG = "internal_admin_nm";
	
	// Keys the ID counters; ServiceType is what a Service itself stores as its kind.
	public static enum EntityType {Host, Group, Gateway, NodeManager};
	
	public static enum ServiceType
	{
		gateway,
		nodemanager
	}
	
	@XmlElement private Collection<Host> hosts = new TreeSet<Host> ();
	// Ordered by Group.compareTo, so groups with the same name count as one here.
	@XmlElement private Collection<Group> groups = new TreeSet<Group> ();
	// Holds the next number to hand out for each type; a missing entry means 1.
	@XmlElement private Map<EntityType, Integer> uniqueIdCounters = new HashMap<EntityType, Integer> ();

	public Topology()
	{
		
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getProductVersion()
	{
		return productVersion;
	}

	public void setProductVersion(String productVersion)
	{
		this.productVersion = productVersion;
	}

	public Collection<Host> getHosts()
	{
		return hosts;
	}

	// Keeps the caller's collection itself, so later addHost and removeHost calls act on it.
	public void setHosts(Collection<Host> hosts)
	{
		this.hosts = hosts;
	}
	
	public void addHost(Host host)
	{
		hosts.add(host);
	}

	public void removeHost(Host host)
	{
		hosts.remove(host);
	}
	
	
	public Collection<Group> getGroups()
	{
		return groups;
	}

	public void setGroups(Collection<Group> groups)
	{
		this.groups = groups;
	}

	public Map<EntityType, Integer> getUniqueIdCounters()
	{
		return uniqueIdCounters;
	}

	public void setUniqueIdCounters(Map<EntityType, Integer> uniqueIdCounters)
	{
		this.uniqueIdCounters = uniqueIdCounters;
	}


	public void addGroup(Group group)
	{
		groups.add(group);
	}
	
	// With the default TreeSet, the group removed is the one whose name compares equal.
	public void removeGroup(Group group)
	{
		groups.remove(group);
	}
	
	// Returns the first match in name order; a group with a null id throws NullPointerException.
	public Group getGroup(String id)
	{
		for (Group group : groups)
			if (group.getId().equals(id))
				return group;
		
		return null;
	}
	
	public Group getGroupByName(String name)
	{
		for (Group group : groups)
			if (group.getName().equals(name))
				return group;
		
		return null;		
	}
	
	public Group getGroupForService(String serviceID)
	{
		for (Group group : groups)
			if (group.getService(serviceID) != null)
				return group;
		
		return null;		
	}

	@XmlTransient
	public Host getHost(String id)
	{
		for (Host host : hosts)
			if (host.getId().equals(id))
				return host;
		
		return null;
	}
	
	public Host getHostByName(String name)
	{
		for (Host host : hosts)
			if (host.getName().equals(name))
				return host;

		return null;
	}

	public void removeHost(String uuid)
	{
		Host host = getHost(uuid);
		if (host != null)
			hosts.remove(host);
	}
	
	/**
	 * Check if the specified port is used by another service running on the same host 
	 * @param hostID - the host on which to check
	 * @return the service using the port, null if it is not used
	 */
	public Service portUsedBy(String hostID,  int port)
	{
		for( Group g : this.groups)
		{
			for( Service s : g.getServices())
			{
				if( s.getHostID().equals(hostID) && s.getManagementPort() == port)
					return s;
			}
		}
		return null;
	}

	public Collection<Group> getGroups(ServiceType serviceType)
	{
		Collection<Group> matchedGroups = new TreeSet<>();
		for( Group g : this.groups)
		{
			if (g.getServicesByType(serviceType).size() > 0)
				matchedGroups.add(g);
		}
		return matchedGroups;
	}
	
	// Merging into one name-ordered set means that if two groups each hold a service named gw1,
	// only one gw1 is returned.
	public Collection<Service> getServices(ServiceType serviceType)
	{
		Collection<Service> svcs = new TreeSet<Service>();
		for( Group g : this.groups)
		{
			svcs.addAll(g.getServicesByType(serviceType));
		}
		return svcs;
	}

	public Service getService(String serviceID)
	{
		for( Group g : this.groups)
		{
			Service service = g.getService(serviceID);
			if (service != null)
				return service;
		}
		return null;
	}

	// A null tagvalue never matches, because the stored value must be non-null and equals(null) is
	// false.
	public Service getService(ServiceType serviceType, String tagname, String tagvalue)
	{
		Collection<Service> services = getServices(serviceType);
		for (Service service : services) {
			if (service.getTags().get(tagname) != null &&
					service.getTags().get(tagname).equals(tagvalue))
				return service;
		}
		return null;
	}
	
	/**
	 * Return a copy of this topology, filtered so only groups containing the specified service types are included
	 * Does not check the validity of this topology, so (e.g.) the result may contain NodeManagers from multiple domains
	 * @param serviceTypes - service types to include in the filtered result, if null or empty then not used to filter
	 * @return a filtered topology
	 */
	public Topology filteredTopology(List<ServiceType> serviceTypes)
	{
		// Filters a deep clone, so removing groups never touches this topology.
		Topology filtered = (Topology) clone();
		// Filter the filtered topology to contain only groups using the specified serviceTypes
		if (serviceTypes != null && serviceTypes.size() > 0) {
			// Groups are collected first and removed afterwards, because removing from the TreeSet
			// while iterating it would throw ConcurrentModificationException.
			Collection<Group> toRemove = new ArrayList<Group> ();
			for (Group group : filtered.groups) {
				if (! matchServiceType(group, serviceTypes)) {
					toRemove.add(group);
				}
			}
			for (Group group : toRemove) {
				filtered.groups.remove(group);
			}
		}
		// Filter the filtered topology to prune groups which have no services
		Collection<Group> toRemove = new ArrayList<Group> ();
		for (Group group : filtered.groups) {
			if (group.getServices().size() == 0) {
				toRemove.add(group);
			}
		}
		for (Group group : toRemove) {
			filtered.groups.remove(group);
		}
		return filtered;
	}
	
	// True as soon as any requested type has at least one service in the group.
	private boolean matchServiceType(Group group, List<ServiceType> serviceTypes) {
		for (ServiceType type : serviceTypes) {
			if (group.getServicesByType(type).size() > 0) {
				return true;
			}
		}
		return false;
	}

	public Collection<Service> getServicesOnHost(String hostID, ServiceType serviceType)
	{
		Collection<Service> svcs = new TreeSet<Service>();
		for( Group g : this.groups)
		{
			svcs.addAll(g.getServicesOnHost(hostID, serviceType));
		}
		return svcs;
	}

    public Collection<Service> getServicesOnHostInGroup(String hostID, String groupID, ServiceType serviceType)
    {
        Collection<Service> svcs = new TreeSet<Service>();
        for( Group g : this.groups)
        {
            if (g.getId().equals(groupID))
                svcs.addAll(g.getServicesOnHost(hostID, serviceType));
        }
        return svcs;
    }

    public boolean doesServiceRunOnHost(String hostID)
    {
        for( Group g : this.groups)
            for(Service s : g.getServices())
                    if( s.getHostID().equals(hostID))
                        return true;
        return false;
    }

    // The group must exist: for an unknown id getGroup returns null and the loop throws
    // NullPointerException.
    public Set<String> getHostsForGroup(String groupID) {

		Set<String> hostIDs = new HashSet<String> ();
		Group group = this.getGroup(groupID);
		for (Service service : group.getServices()) {
			hostIDs.add(service.getHostID());
		}
		return hostIDs;
	}

    // Requires both the nodemanager type and the tag.
    public static boolean isAdminNodeManager(Service service) {
        return service.getType() == ServiceType.nodemanager && service.getTags().get(ADMIN_NODE_MANAGER_TAG) != null;
    }

    // Only groups with a node manager are searched, but within them the tag is checked on every
    // service of any type. The first tagged service in name order wins.
    @XmlTransient
    public Service adminNodeManager() {
        Collection<Group> groups = this.getGroups(ServiceType.nodemanager);
        for (Group group : groups) {
            for (Service nodeManager : group.getServices()) {
                if (nodeManager.getTags().get(ADMIN_NODE_MANAGER_TAG) != null)
                    return nodeManager;
            }
        }
        return  null;
    }

	// Numbers each type on its own and does not check for IDs already in use. For example, with
	// empty counters, generateID(Host) returns host-1 and stores 2, so the next call returns
	// host-2.
	public String generateID(EntityType type)
	{
		String id = null;
		String prefix = "";
		switch (type) {
		case Host:
			prefix = "host-";
			break;
		case Group:
			prefix = "group-";
			break;
		case Gateway:
			prefix = "instance-";
			break;
		case NodeManager:
			prefix = "nodemanager-";
			break;
		}
		
		Integer counter = uniqueIdCounters.get(type);
		if (counter == null)
			counter = 1;
		id = prefix + counter;
		
		// Stores the value after the one just used, so the counter always points at the next free
		// number.
		uniqueIdCounters.put(type, ++counter);
		
		return id;
	}
	
	// Rebuilds hosts and groups as TreeSets of clones, even if a setter installed another
	// collection type, and copies the counters so that generateID on the copy does not advance
	// this topology.
	@Override
	public Object clone()
	{
		Topology o = null;
		try
		{
			o = (Topology)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			com.fenlefen.trace.Trace.error(e);
		}

		o.hosts = new TreeSet<Host>();
		for (Host h : hosts)
			o.hosts.add((Host)h.clone());

		o.groups = new TreeSet<Group>();
		for (Group h : groups)
			o.groups.add((Group)h.clone());
		
		o.uniqueIdCounters = new HashMap<EntityType, Integer>();
		for (EntityType t : uniqueIdCounters.keySet())
			o.uniqueIdCounters.put(t, new Integer(uniqueIdCounters.get(t)));
		
		return o;
	}
}

package com.fenlefen.api.topology.model;

import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Describes a group of services in the topology.
 *
 */
@JsonIgnoreProperties("hostIds")
@XmlRootElement
@XmlType(
	propOrder = {"id", "name", "tags", "services", "lock"}
)
public class Group implements Cloneable, Comparable<Group>, TopologyElement {

	// Equality and hashCode use only id, while ordering uses only name. id must be non-null before
	// equals, hashCode or same is called, and name before compareTo.
	@XmlElement String id;
	@XmlElement String name;
	@XmlElement private Lock lock;                       // Null if unlocked, otherwise locked by the user with the userID contained in lock
	@XmlElement private Collection<Service> services;
	@XmlElement private Map<String,String> tags;

	// Services live in a TreeSet ordered by Service.compareTo, which compares names, so two
	// services with the same name count as one.
	public Group() {
		services = new TreeSet<Service>();
		tags = new TreeMap<String,String>();
	}

	public Group(String name) {
		this.name = name;
		services = new TreeSet<Service>();
		tags = new TreeMap<String, String>();
	}

	/**
	 * 
	 * @return The ID for the group
	 */
	@XmlTransient
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}	
	
	/**
	 * 
	 * @param Sets the lock for this group instance
	 *                It can be null, if so the instance its unlocked
	 *                otherwise a user ID is specified as in whom the lock belongs to.
	 */
	public void setLock(Lock lock) {
		this.lock = lock;
	}
	
	/**
	 * 
	 * @return The Lock instance if exist, otherwise null.
	 */
	public Lock getLock() {
		return lock;
	}
	
	/** 
	 * 
	 * @return The collection of services that belong to this group.
	 */	
	public Collection<Service> getServices() {
		return services;
	}

	/**
	 * Set the services belonging to this group
	 * @param services The collection of services
	 */
	public void setServices(Collection<Service> services) {
		// Copies into a new TreeSet, so later changes to the caller's collection do not reach the
		// group. Services with the same name collapse to one.
		TreeSet<Service> instances = new TreeSet<Service>();
		instances.addAll(services);
		this.services = instances;
	}
	
	/**
	 * 
	 * @return Gets the map of tags for this group
	 */
	public Map<String,String> getTags() {
		return tags;
	}

	/**
	 * Set the tags for this group
	 * @param tags 
	 */	
	public void setTags(Map<String,String> tags) {
		// The caller's map is stored as is, so its later changes show up here. A null map makes
		// valid() return false.
		this.tags = tags;
	}

	/**
	 * Add a single tag to this group
	 * @param key
	 * @param value
	 */	
	public void addTag(String key, String value) {
		// A map that was set to null is replaced by a HashMap rather than the TreeMap the
		// constructors use, so tag order is no longer sorted.
		if (this.tags == null) {
			this.tags = new HashMap<String,String>();
		}
		tags.put(key, value);
	}

	/**
	 * Adds the specified service to this group.
	 * @param instance The service to add to the group.
	 */	
	public void addService(Service instance) {
		services.add(instance);
	}

	/**
	 * 
	 * @param name of the instance to retrieve
	 * @return The instance if found, otherwise null.
	 */
	public Service getServiceByName(String name) {
		// Linear scan that returns the first match. Every service needs a non-null name here.
		for (Service instance:this.services) {
			if (instance.getName().equals(name)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param id of the instance to retrieve
	 * @return The instance if exist, otherwise null.
	 */
	public Service getService(String id) {
		for (Service instance:services) {
			if (instance.getId().equals(id)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param id of the instance to removed.
	 * If the instance doesn't exist nothing will happen.
	 */	
	public void removeService(String id) {
		Service service = getService(id);
		if (service != null)
			services.remove(service);
	}
	
	public Collection<Service> getServicesByType(Topology.ServiceType serviceType){
		// Each result is a new TreeSet, so changing it leaves the group's own services untouched.
		Collection<Service> svcs = new TreeSet<Service>();
		for (Service service: this.services) {
			if (service.getType() == serviceType) {
				svcs.add(service);
			}
		}
		return svcs;
	}
	
	public Collection<Service> getServicesOfOtherType(Topology.ServiceType serviceType){
		Collection<Service> svcs = new TreeSet<Service>();
		for (Service service : this.services) {
			if (service.getType() != serviceType) {
				svcs.add(service);
			}
		}
		return svcs;
	}
	
	public Collection<Service> getServicesOnHost(String hostID, Topology.ServiceType type) {
		Collection<Service> svcs = new TreeSet<Service>();
		for (Service service : this.services) {
			// Every service needs a non-null host ID here.
			if (service.getHostID().equals(hostID) && service.getType() == type) {
				svcs.add(service);
			}
		}
		return svcs;	
	}

	public Collection<Service> getServicesOnHost(String hostID) {
		Collection<Service> svcs = new TreeSet<Service>();
		for (Service service : this.services) {
			if (service.getHostID().equals(hostID)) {
				svcs.add(service);
			}
		}
		return svcs;	
	}
	
	// Distinct host IDs of the member services. The class-level Jackson annotation keeps this
	// property out of JSON.
	public Set<String> getHostIds() {
		Set<String> hostIds = new HashSet<String>();
		for (Service service : this.services) {
			hostIds.add(service.getHostID());
		}
		return hostIds;
	}

	@Override
	public boolean equals(Object other) {
		if (! (other instanceof Group)) return false;
		return this.id.equals(((Group)other).id);
	}
	
	@Override 
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public Object clone() {
		Group o = null;
		try {
			o = (Group)super.clone();
		} 
		catch(CloneNotSupportedException e) {
			Trace.error(e);
			throw new RuntimeException(e);		
		}	

		// Each service is cloned and the tag map is copied, so the copy shares neither with this
		// group. The lock object is still shared.
		TreeSet<Service>copyList = new TreeSet<Service>();
		for (Service h:services) {
			copyList.add((Service)h.clone());
		}
		o.services = copyList;
		
		TreeMap<String,String>tagsCp = (tags == null) ? null : new TreeMap<String,String>(tags);
		o.tags = tagsCp;
		return o;
	}

	public boolean valid() {
		return valid(true);
	}

	// With verbose false, only name and tags are checked. With true, services must also be
	// non-null and each must pass its own valid().
	public boolean valid(boolean verbose) {
		if ((name == null) || (name.equals(""))){
			Trace.error("No 'name' specified for Group");
			return false;
		}
		
		if (tags == null){
			Trace.error("Null 'tags' specified for Group");
			return false;
		}

		// Tags can be empty, so no need to check for that. 
		
		if (verbose) {
			if (services == null){
				Trace.error("Null 'services' specified for Group");
				return false;
			}
			
			for (Service service:services) {					
				if (!service.valid()) {
					return false;
				}
			}
		}
	
		return true;
	}

	@Override
	public int compareTo(Group o) {
		// Orders by name only, so groups with equal names compare as equal even when their IDs
		// differ.
		return name.compareTo(o.name);
	}
	
	/**
	 * This method will check for the locker of this lock and check if it matches the one specified on lock
	 * In case it does it will delete the lock.
	 * @param userID
	 */
	public void deleteLockForUser(String userID) {
		if (lock != null) {
			// The lock is cleared only when the given user holds it; a lock held by anyone else
			// stays.
			if (lock.locker.equals(userID)) {
				lock = null;
			}	
		}
	}
	
	@Override
	public<T extends TopologyElement> boolean same(T e) {
		// Compares id, name and lock, but not services or tags. The argument must be a Group, or
		// the cast throws.
		return sameGroup((Group) e);		
	}
	
	private boolean sameGroup(Group g) {
		if (!this.id.equals(g.getId())) {
			return false;
		}
		
		if (!this.name.equals(g.getName())) {
			return false;
		}
		
		// Locks match when both are null, or when both are set with the same locker and timestamp.
		if (lock == null) {
			if (g.lock != null) {
				return false;
			}
		} else if (g.lock == null) {
			return false;
		} else if (!this.lock.equals(g.lock)) {
			return false;
		}
		return true;
	}
}

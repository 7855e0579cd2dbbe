/*
 * Topology element for an API service, holding id, name, scheme, host reference, management port,
 * tags, type and enabled flag. equals and hashCode use only id, and compareTo uses only name. same
 * and sameService compare every field except enabled. Because of this, name-sorted sets and
 * id-hashed collections can disagree about what counts as a duplicate. clone copies the tag map,
 * so a copy's tags can be edited without touching the original.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes the topology of an API Service. 
 *
 */
@XmlRootElement
@XmlType(
	propOrder = {"id", "name", "type", "scheme", "hostID", "managementPort", "tags", "enabled"}
)
public class Service implements Cloneable, Comparable<Service>, TopologyElement {
	
	@XmlElement protected String id;
	@XmlElement protected String name;
	@XmlElement protected String scheme;
	@XmlElement protected String hostID;
	@XmlElement protected int managementPort;
	// Starts as a TreeMap, but the five-argument constructor replaces it with the given HashMap or
	// a new one. Iteration order therefore depends on how the object was built.
	@XmlElement protected Map<String,String> tags = new TreeMap<String,String>();
	// Stays gateway unless setType or an unmarshalled value overrides it.
	@XmlElement protected Topology.ServiceType type = Topology.ServiceType.gateway;
	@XmlElement protected boolean enabled;

	public Service()							           { }
	
	public Service(
		String name, 
		String scheme, 
		int managementPort, 
		HashMap<String, String> tags, 
		boolean enabled) 
	{
		this.name = name;
		this.scheme = scheme;
		this.managementPort = managementPort;
		// The caller's map is kept rather than copied, so later changes the caller makes show
		// through; setTags copies instead.
		this.tags = tags;
		if (this.tags == null) {
			this.tags = new HashMap<String,String>();
		}
		this.enabled = enabled;
	}
	
	/**
	 * 
	 * @return The ID for the service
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
	
	public String getScheme() {
		return scheme;
	}

	/**
	 * Set the scheme for this service instance
	 * @param scheme The scheme value
	 */
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getHostID() {
		return hostID;
	}

	public void setHostID(String hostID) {
		this.hostID = hostID;
	}
	
	public int getManagementPort() {
		return managementPort;
	}
	
	/**
	 * Set the management port for this service instance.
	 * @param port The port value
	 */
	public void setManagementPort(int port) {
		managementPort = port;	
	}
	
	/**
	 * 
	 * @return Gets the map of tags for this service
	 */
	@XmlTransient
	public Map<String,String> getTags() {
		return tags;
	}
	/**
	 * Set the tags for this service
	 * @param tags 
	 */
	public void setTags(Map<String,String> tags) {
		// Copying into a TreeMap detaches the field from the caller's map and sorts it by key. A
		// null argument throws NullPointerException.
		this.tags = new TreeMap<String,String>(tags);
	}
	/**
	 * Add a single tag to this instance
	 * @param key
	 * @param value
	 */	
	public void addTag(String key, String value) {
		if (this.tags == null) {
			this.tags = new TreeMap<String,String>();
		}
		this.tags.put(key, value);
	}
	
	public Topology.ServiceType getType() {
		return type;
	}
	
	public void setType(Topology.ServiceType type) {
		this.type = type;
	}	

	public boolean getEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean equals(Object other) {
		if (! (other instanceof Service)) return false;
		// A null id throws here and in hashCode, so ids must be set before services go into
		// hash-based collections.
		return this.id.equals(((Service)other).id);
	}
	
	@Override 
	public int hashCode() {
		return this.id.hashCode();
	}
	
	@Override
	public Object clone() {
		Service o = null;
		try {
			o = (Service)super.clone();
		} 
		catch(CloneNotSupportedException e) {
			Trace.error(e);
			throw new RuntimeException(e);		
		}	
		// Throws NullPointerException when tags is null, a state that valid() also rejects.
		TreeMap<String,String>tagsCp = new TreeMap<String,String>(tags);
		o.tags = tagsCp;
		return o;
	}

	public boolean valid() {	
		if ((name == null) || (name.equals(""))){
			Trace.error("No 'name' specified for Service");
			return false;
		}
		if ((scheme == null) || (scheme.equals(""))){
			Trace.error("No 'scheme' specified for Service");
			return false;
		}
		if ((hostID == null) || (hostID.equals(""))){
			Trace.error("No 'host' specified for Service");
			return false;
		}
		// Zero counts as unset; negative or out-of-range ports still pass.
		if (managementPort == 0) {
			Trace.error("No 'managementPort' specified for Service");
			return false;
		}
		if (tags == null){
			Trace.error("Null 'tags' specified for Service");
			return false;
		}

		// Tags can be empty, so no need to check for that. 
	
		return true;
	}

	@Override
	public int compareTo(Service s) {
		// Group keeps its services in TreeSets that use this ordering. Two services with the same
		// name therefore count as one there, even when their ids differ.
		return name.compareTo(s.name);
	}

	@Override
	public<T extends TopologyElement> boolean same(T e) {
		return sameService((Service)e);
	}

	public boolean sameService(Service s) {
		if (!this.id.equals(s.id)) {
			return false;
		}
	
		if (!this.name.equals(s.name)) {
			return false;
		}
		
		if (!this.type.equals(s.type)) {
			return false;
		}
		
		if (!this.scheme.equals(s.scheme)) {
			return false;
		}
		
		if (!this.hostID.equals(s.hostID)) {
			return false;
		}
		
		if (!(this.managementPort == s.managementPort)) {
			return false;
		}
		
		// Map.equals compares entries, so a TreeMap and a HashMap holding the same tags match.
		if (!this.tags.equals(s.tags)) {
			return false;
		}
		
		return true;
	}
}

/*
 * A named group of services with string tags, bound to XML and JSON. Services sit in a TreeSet
 * ordered by Service.compareTo, which compares names, while equals and hashCode use the id. The
 * finders do a linear scan, and the type and host filters return new sets. clone makes a deep
 * copy. valid checks the group and then each service.
 */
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
 * Unknown JSON properties are skipped on read, and XML elements are written in the order id, name,
 * tags, services.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
@XmlType(propOrder={"id", "name", "tags", "services"})
public class Group implements Cloneable, Comparable<Group>
{
	// Drives equals and hashCode, so it must be non-null before either is called.
	@XmlElement String id;
	@XmlElement String name;
	
	// Ordered by service name, so a second service whose name equals an existing one is not added,
	// even if its id differs.
	@XmlElement private Collection<Service> services = new TreeSet<Service> ();
	
	@XmlElement private Map<String,String> tags = new TreeMap<String,String>();

	public Group()
	{
		
	}
	
	public Group(String name)
	{
		this.name = name;
	}

	@XmlTransient
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Collection<Service> getServices()
	{
		return services;
	}

	public void setServices(Collection<Service> services)
	{
		this.services = new TreeSet<Service>( services );
	}

	public Map<String, String> getTags()
	{
		return tags;
	}

	// Stores the caller's map as it is, with no copy; a null here makes valid() fail.
	public void setTags(Map<String, String> tags)
	{
		this.tags = tags;
	}

	public void addTag( String key, String value)
	{
		// Tags can be null only after setTags(null); the replacement is a HashMap, so sorted key
		// order is lost.
		if ( tags == null)
			tags = new HashMap<String, String>();
		tags.put( key, value);
	}
	
	public void addService(Service service)
	{
		services.add(service);
	}
	
	// Returns the first match in name order; a service with a null name throws
	// NullPointerException.
	public Service getServiceByName(String name)
	{
		for (Service service : services)
			if (service.getName().equals(name))
				return service;
		
		return null;
	}
	
	public Service getService(String id)
	{
		for (Service service : services)
			if (service.getId().equals(id))
				return service;
		
		return null;
	}
	
	// Looks the service up by id, but the TreeSet removes the element whose name compares equal to
	// it.
	public void removeService(String uuid)
	{
		Service service = getService(uuid);
		if (service != null)
			services.remove(service);
	}
	
	// Builds a new set, so changing the result leaves the group untouched; enum constants are
	// compared by identity.
	public Collection<Service> getServicesByType(Topology.ServiceType serviceType)
	{
		Collection<Service> svcs = new TreeSet<Service>();
		for(Service service : this.services)
		{
			if( service.getType() == serviceType)
				svcs.add(service);
		}
		return svcs;
	}
	
	public Collection<Service> getServicesOfOtherType(Topology.ServiceType serviceType)
	{
		Collection<Service> svcs = new TreeSet<Service>();
		for(Service service : this.services)
		{
			if( service.getType() != serviceType)
				svcs.add(service);
		}
		return svcs;
	}

	public Collection<Service> getServicesOnHost(String hostID, Topology.ServiceType serviceType)
	{
		Collection<Service> svcs = new TreeSet<Service>();
		for(Service service : this.services)
		{
			// A service with a null hostID throws NullPointerException here.
			if( service.getHostID().equals(hostID) && service.getType() == serviceType)
				svcs.add(service);
		}
		return svcs;
	}

	public Set<String> getHostIds()
	{
		// A HashSet, so hosts shared by several services appear once, in no set order.
		Set<String> hostIds = new HashSet<String>();
		for (Service service : services) {
			hostIds.add(service.getHostID());
		}
		return hostIds;
	}
	
	// Equality uses only the id, while ordering uses the name, so two groups can be unequal yet
	// count as one in a TreeSet.
	@Override
	public boolean equals(Object other)
	{
		if (! (other instanceof Group))
			return false;
		
		return this.id.equals(((Group)other).id);
	}

	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
	
	// super.clone copies the fields shallowly, then services are cloned one by one and tags are
	// copied into a fresh TreeMap, so the copy can change without touching this group.
	@Override
	public Object clone()
	{
		Group o = null;
		try
		{
			o = (Group)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			com.fenlefen.trace.Trace.error(e);
		}

		o.services = new TreeSet<Service>();
		for (Service h : services)
			o.services.add((Service)h.clone());
		o.tags = (tags == null) ? null : new TreeMap<String,String>(tags);
		return o;
	}
	
	public boolean valid()
	{
		return valid(true);
	}
	
	// Checks name, then tags, then each service when asked, and stops at the first failure. Only
	// the group's own failures are logged here; Service.valid logs its own reason.
	public boolean valid(boolean validateServices)
	{
		if (name == null || name.equals(""))
		{
			Trace.error("No 'name' specified for Group");
			return false;
		}
		
		if (tags == null)
		{
			Trace.error("Null 'tags' specified for Group");
			return false;
		}
		
		if (validateServices)
		{
			if ( services == null)
			{
				Trace.error("Null 'services' specified for Group");
				return false;
			}
			
			for (Service service : services)
			{
				if (!service.valid())
				{
					return false;
				}
			}
		}
		return true;
	}


	// Orders by name, which every TreeSet of groups relies on; a null name throws
	// NullPointerException.
	@Override
	public int compareTo(Group o)
	{
		return name.compareTo(o.name);
	}
}

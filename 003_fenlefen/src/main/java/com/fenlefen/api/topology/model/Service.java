/*
 * A deployable service on a host (a gateway by default) with scheme, management port, tags and an
 * enabled flag, bound to XML. Equality and hashing use the id, but sorting uses the name, so
 * TreeSets of services keep one service per name. clone copies the tags map so copies can be
 * changed without touching the source, and valid reports the first missing required field.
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

@XmlRootElement
@XmlType(propOrder={"id", "name", "type", "scheme", "hostID", "managementPort", "tags", "enabled"})
public class Service implements Cloneable, Comparable<Service>
{
	// Must be non-null before equals or hashCode is called.
	@XmlElement protected String id;
	@XmlElement protected String name;
	@XmlElement protected String scheme;
	@XmlElement protected String hostID;
	// A value of 0 is treated by valid() as unset.
	@XmlElement protected int managementPort;
	@XmlElement protected Map<String,String> tags = new TreeMap<String,String>();
	@XmlElement protected Topology.ServiceType type = Topology.ServiceType.gateway;
	@XmlElement protected boolean enabled;

	public Service() {}
	
	// Stores the given map without copying and leaves id, hostID and type unset, so type stays
	// gateway. A null map becomes an empty HashMap.
	public Service( String name, String scheme, int managementPort, HashMap<String,String> tags, boolean enabled)
	{
		this.name = name;
		this.scheme = scheme;
		this.managementPort = managementPort;
		this.tags = tags;
		if (tags == null)
			this.tags = new HashMap<>();
		this.enabled = enabled;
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

	public String getScheme()
	{
		return scheme;
	}

	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}

	public String getHostID()
	{
		return hostID;
	}

	public void setHostID(String hostID)
	{
		this.hostID = hostID;
	}

	public int getManagementPort()
	{
		return managementPort;
	}

	public void setManagementPort(int managementPort)
	{
		this.managementPort = managementPort;
	}

	@XmlTransient
	public Map<String, String> getTags()
	{
		return tags;
	}

	// Copies into a TreeMap, so later changes to the caller's map do not reach the service; a null
	// argument throws NullPointerException.
	public void setTags(Map<String, String> tags)
	{
		this.tags = new TreeMap<String,String>(tags);
	}
	
	public void addTag( String key, String value)
	{
		if ( tags == null)
			tags = new TreeMap<String, String>();
		tags.put( key, value);
	}

	public Topology.ServiceType getType()
	{
		return type;
	}

	public void setType(Topology.ServiceType type)
	{
		this.type = type;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public boolean equals(Object other)
	{
		if (! (other instanceof Service))
			return false;
		
		// Compares ids only, so two services with the same name and different ids are unequal, yet
		// they still collapse in a TreeSet.
		return this.id.equals(((Service)other).id);
	}

	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
	
	@Override
	public Object clone()
	{
		Service o = null;
		try
		{
			o = (Service)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			com.fenlefen.trace.Trace.error(e);
		}

		// Only tags needs a new copy, because the other fields are strings, an int, an enum and a
		// boolean. tags must be non-null here.
		o.tags = new TreeMap<String,String>(tags);
		return o;
	}

	// Checks name, scheme, hostID, managementPort and tags in that order. Only port 0 fails, so a
	// negative port passes.
	public boolean valid()
	{
		if (name == null || name.equals(""))
		{
			Trace.error("No 'name' specified for Service");
			return false;
		}
		
		if (scheme == null || scheme.equals(""))
		{
			Trace.error("No 'scheme' specified for Service");
			return false;
		}
		
		if (hostID == null || hostID.equals(""))
		{
			Trace.error("No 'host' specified for Service");
			return false;
		}
		
		if (managementPort == 0)
		{
			Trace.error("No 'managementPort' specified for Service");
			return false;
		}
		
		if (tags == null)
		{
			Trace.error("Null 'tags' specified for Service");
			return false;
		}
		
		return true;
	}
	
	
	@Override
	public int compareTo(Service s)
	{
		return name.compareTo(s.name);
	}
}

/*
 * Topology element for a host, identified by id and ordered by name. equals and hashCode use only
 * id, compareTo uses only name, and same compares both fields. As a result, two hosts can be equal
 * yet not the same, or tie in a sorted set while being unequal.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.trace.Trace;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(
	propOrder = {"id", "name"}
)
public class Host implements Cloneable, Comparable<Host>, TopologyElement {

	@XmlElement String id;
	@XmlElement private String name;
	
	public Host() {
	}
	
	public Host(String name) {
		this.name = name;		
	}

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
	
	@Override
	public boolean equals(Object other) {
		if (! (other instanceof Host)) return false;
		// A null id makes equals throw NullPointerException, and the same holds for hashCode.
		return this.id.equals(((Host)other).id);
	}
	
	@Override 
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public Object clone() {
		Host o = null;
		try {
			o = (Host)super.clone();
		} 
		catch(CloneNotSupportedException e) {
			Trace.error(e);	
		}	
		return o;
	}

	public boolean valid() {
		if ((name == null) || (name.equals(""))){
			Trace.error("No 'name' specified for Service");
			return false;
		}
		
		return true;
	}

	@Override
	public int compareTo(Host h) {
		// A null name throws here; valid() is the check that rejects null or empty names.
		return name.compareTo(h.name);
	}
	
	@Override
	public<T extends TopologyElement> boolean same(T e) {
		return sameHost((Host)e);
	}
	
	private boolean sameHost(Host h) {
		if (!this.id.equals(h.id)) {
			return false;
		}
		
		if (!this.name.equals(h.name)) {
			return false;
		}
		
		return true;
	}
}

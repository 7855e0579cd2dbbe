/*
 * Holds one admin user as a JSON and XML bound record of id, name and a collection of role ids.
 * Identity comes from the id, ordering from the name, unknown JSON properties are ignored on read,
 * and valid() only checks that a name is present.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlType(propOrder = {"id", "name", "roles"})
public class AdminUser implements Cloneable, Comparable<AdminUser> {

	@XmlElement String id;
	@XmlElement String name;
	// Starts as an empty sorted set, so a user built with the default constructor has no roles;
	// the three-argument constructor and setRoles replace it with whatever collection is passed.
	@XmlElement Collection<String> roles = new TreeSet<String>();

	
	// Default constructor
	public AdminUser() {
	}
	
	public AdminUser(String id, String name, Collection<String> roles) {
		this.id = id;
		this.name = name;
		this.roles = roles;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}	

	public Collection<String> getRoles() {
		return roles;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}	

	public void setRoles(Collection<String> roles) {
		this.roles = roles;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AdminUser)) return false;
		
		return id.equals(((AdminUser) other).id);
	}
	
	public Object clone() {
		AdminUser o = null;
		try {
			o = (AdminUser) super.clone();
		} catch (CloneNotSupportedException e) {
			Trace.error(e);
		}

		return o;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	// Sorted sets of users, such as the store's, order and deduplicate entries by this name
	// comparison rather than by id.
	@Override
	public int compareTo(AdminUser other) {
		return name.compareTo(other.name);
	}

	public boolean valid() {
		// check if we have a name
		if (name == null || name.equals("")) {
			Trace.error("No 'name' specified for AdminUser");	
			return false;
		}

		return true;
	}
}

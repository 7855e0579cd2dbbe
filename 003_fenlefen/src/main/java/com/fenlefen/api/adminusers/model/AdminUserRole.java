/*
 * Models one admin role as a JSON and XML bound id and name pair. Two roles are equal only when
 * both id and name match, the hash uses the id alone, sorting uses the name alone, and valid()
 * accepts any role with a non-empty name.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.trace.Trace;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlType(propOrder = {"id", "name"})
public class AdminUserRole implements Cloneable, Comparable<AdminUserRole> {

	@XmlElement String id;
	@XmlElement String name;

	
	// Default constructor
	public AdminUserRole() {
	}
	
	public AdminUserRole(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AdminUserRole)) return false;
		
		return id.equals(((AdminUserRole) other).id) && name.equals(((AdminUserRole) other).name);
	}
	
	// A field-by-field copy from Object.clone; both fields are strings, so the copy shares nothing
	// that can change.
	public Object clone() {
		AdminUserRole o = null;
		try {
			o = (AdminUserRole) super.clone();
		} catch (CloneNotSupportedException e) {
			Trace.error(e);
		}

		return o;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public int compareTo(AdminUserRole other) {
		// In the store's sorted role set this comparison decides order and duplicates, so two
		// roles with the same name count as one entry.
		return name.compareTo(other.name);
	}

	public boolean valid() {
		// check if we have a name
		if (name == null || name.equals("")) {
			Trace.error("No 'name' specified for AdminUserRole");	
			return false;
		}

		return true;
	}
}

/*
 * Holds one role as a bean for JSON binding. Equality and hashing go by id, but ordering goes by
 * name, so a sorted set of roles keys on names. valid() only asks for a name that is not blank.
 */
package com.fenlefen.domain.rbac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.trace.Trace;

/**
 * A role of the admin users: its id and its name; acl.json maps role names to permissions.
 */
@Summary("An admin user role")
@Description("An admin user role; its name is mapped to permissions by the RBAC policy.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminUserRole implements Cloneable, Comparable<AdminUserRole> {
	@Summary("The id of the role")
	@SampleValue("role-1")
	private String id;

	@Summary("The name of the role")
	@SampleValue("API Server Administrator")
	private String name;

	public AdminUserRole() {
	}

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

	public boolean valid() {
		// Trimming makes a name of only spaces count as missing; any other characters are
		// accepted.
		if (name == null || name.trim().isEmpty()) {
			Trace.error("No 'name' specified for AdminUserRole");
			return false;
		}
		return true;
	}

	@Override
	public Object clone() {
		try {
			// A shallow copy is enough because both fields are Strings.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AdminUserRole && id != null && id.equals(((AdminUserRole) other).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/** Roles sort by name. */
	@Override
	public int compareTo(AdminUserRole other) {
		// Throws NullPointerException when either name is null; two roles with the same name
		// collapse into one entry of a sorted set.
		return name.compareTo(other.name);
	}
}

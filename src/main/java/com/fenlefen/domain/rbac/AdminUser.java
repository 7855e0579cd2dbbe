/*
 * Holds one admin user as a bean for JSON binding, with a name check and a copy that does not
 * share its roles. Equality and hashing go by id, but ordering goes by name, so a sorted set of
 * users keys on names. Roles start as a TreeSet, so their ids sort in natural order.
 */
package com.fenlefen.domain.rbac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * An admin user of the domain: its id, its name and the ids of its roles.
 */
@Summary("An admin user")
@Description("An admin user of the domain, with the ids of its roles.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminUser implements Cloneable, Comparable<AdminUser> {
	/**
	 * matches() requires the whole name to be one or more word characters, so "" or "a b" fail.
	 */
	private static final Pattern NAME = Pattern.compile("\\w+");

	@Summary("The id of the user")
	@SampleValue("user-1")
	private String id;

	@Summary("The name of the user")
	@SampleValue("admin")
	private String name;

	@Summary("The ids of the user's roles")
	private Collection<String> roles = new TreeSet<String>();

	public AdminUser() {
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

	public Collection<String> getRoles() {
		return roles;
	}

	public void setRoles(Collection<String> roles) {
		this.roles = roles;
	}

	/**
	 * A user's name is made of letters, digits or underscores.
	 */
	public boolean valid() {
		if (name == null || !NAME.matcher(name).matches()) {
			Trace.error("Invalid 'name' specified for AdminUser: " + name);
			return false;
		}
		return true;
	}

	@Override
	public Object clone() {
		try {
			AdminUser o = (AdminUser) super.clone();
			// A fresh TreeSet keeps edits to the clone's roles out of the original; the copy is a
			// TreeSet even when setRoles gave another collection type.
			o.roles = new TreeSet<String>(roles);
			return o;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		// With a null id this returns false for any argument, the same object included.
		return other instanceof AdminUser && id != null && id.equals(((AdminUser) other).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/** Users sort by name. */
	@Override
	public int compareTo(AdminUser other) {
		// Throws NullPointerException when either name is null; in a sorted set two users with the
		// same name and different ids count as one entry.
		return name.compareTo(other.name);
	}
}

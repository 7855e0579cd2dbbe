/*
 * Holds one password rule as Jackson reads it: an id plus attributes kept sorted in a TreeMap;
 * ordering, equality and hashing all use both the id and the attributes.
 */
package com.fenlefen.security.password;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One rule of a password policy: its id and its attributes, among them
 * {@link PasswordPolicyConfig#ResourceID}, the kind of rule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Assertion implements Comparable<Assertion> {
	private String id;
	private Map<String, String> attrs = new TreeMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, String> getAttrs() {
		return attrs;
	}

	public void setAttrs(Map<String, String> attrs) {
		// Copies into a fresh sorted map, so the caller's map is not shared.
		this.attrs = new TreeMap<String, String>(attrs);
	}

	public String getAttr(String name) {
		return attrs.get(name);
	}

	public String toStatusText() {
		return "assertion '" + id + "' " + attrs;
	}

	@Override
	public int compareTo(Assertion other) {
		// A null id compares as the text "null" instead of throwing; equal ids fall back to the
		// sorted attributes' text.
		int c = String.valueOf(id).compareTo(String.valueOf(other.id));
		return c != 0 ? c : attrs.toString().compareTo(other.attrs.toString());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Assertion && Objects.equals(id, ((Assertion) other).id)
				&& attrs.equals(((Assertion) other).attrs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, attrs);
	}
}

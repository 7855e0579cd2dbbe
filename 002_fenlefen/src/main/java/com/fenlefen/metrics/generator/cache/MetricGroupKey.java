package com.fenlefen.metrics.generator.cache;

import java.util.ArrayList;
import java.util.List;

/*
 * Identifies a metric group by type and name, together with the chain of
 * parent keys. Two keys are equal when their full paths are equal.
 */
public class MetricGroupKey {
	/**
	 * A root key with no parent and no display name.
	 */
	public static MetricGroupKey SYSTEM_OVERVIEW_MGK = new MetricGroupKey("SystemOverview", "SystemOverview", null);
	
	/**
	 * Fields are public and mutable, but hashCode is derived from type, name and parents. Changing
	 * them while the key sits in a hash map makes its entry unreachable.
	 */
	public String type;
	public String name;
	public String displayName;
	
	public MetricGroupKey parentKey;
	
	public MetricGroupKey(String type, String name, String displayName) {
		this.type = type;
		this.name = name;
		// A display name that is only ':' (surrounding whitespace ignored) is stored as null.
		if (displayName != null && displayName.trim().equals(":"))
			displayName = null;
		this.displayName = displayName;
	}
	
	public MetricGroupKey(String type, String name) {
		this(type, name, null);
	}
	
	/**
	 * The parent chain becomes part of the identity through toString.
	 */
	public MetricGroupKey(String type, String name, String displayName, MetricGroupKey parentKey) {
		this(type, name, displayName);
		this.parentKey = parentKey;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public MetricGroupKey getParentKey() {
		return parentKey;
	}
	
	// Returns a list of metric group names starting with this metric group key name and going backwards to the root 
	public List<String> getNames() {
		List<String> names = new ArrayList<String>();
		names.add(this.name);
		MetricGroupKey current = this;
		while (current.parentKey != null) {
			names.add(current.parentKey.name);
			current = current.parentKey;
		}
		return names;
	}

	// Returns a list of metric group types starting with this metric group key type and going backwards to the root
	public List<String> getTypes() {
		List<String> types = new ArrayList<String>();
		types.add(this.type);
		MetricGroupKey current = this;
		while (current.parentKey != null) {
			types.add(current.parentKey.type);
			current = current.parentKey;
		}
		return types;
	}
	
	/**
	 * Renders the path from this key up to the root. For example, type A, name b under parent P:q
	 * gives "A:b/P:q".
	 */
	public String toString() {
		StringBuilder id = new StringBuilder();
		id.append(type)
		  .append(':')
		  .append(name);
		
		MetricGroupKey current = this;
		while (current.parentKey != null) {
			id.append('/')
			  .append(current.parentKey.type)
			  .append(':')
			  .append(current.parentKey.name);
			current = current.parentKey;
		}
		return id.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		
		MetricGroupKey mgk = (MetricGroupKey)obj;
		// Compares rendered paths, so displayName plays no part in equality.
		return this.toString().equals(mgk.toString());
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}

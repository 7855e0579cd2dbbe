package com.fenlefen.api.topology.model;

/**
 * A host, group or service of the topology: known by its id and name, compared field by field.
 */
public interface TopologyElement {
	String getId();

	String getName();

	/** @return whether the other element (of the same kind) holds the same values */
	<T extends TopologyElement> boolean same(T other);
}

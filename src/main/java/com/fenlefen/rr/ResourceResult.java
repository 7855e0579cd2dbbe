package com.fenlefen.rr;

import java.util.List;

/**
 * The result of synchronising a resource: its resource set and the items not yet committed.
 */
public class ResourceResult {
	public final ResourceSet resourceSet;
	public final List<Versionable> versionables;

	public ResourceResult(ResourceSet resourceSet, List<Versionable> versionables) {
		this.resourceSet = resourceSet;
		this.versionables = versionables;
	}
}

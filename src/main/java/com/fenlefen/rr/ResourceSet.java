package com.fenlefen.rr;

import java.util.ArrayList;
import java.util.List;

/**
 * A primary resource and everything it refers to, as the IDs of their URI maps, the primary first.
 * A system resource set holds a schema that the product ships.
 */
public class ResourceSet implements Versionable {
	public final String id;
	public final boolean system;
	public final List<String> urimapIDs = new ArrayList<String>();

	public ResourceSet(String id, boolean system) {
		this.id = id;
		this.system = system;
	}
}

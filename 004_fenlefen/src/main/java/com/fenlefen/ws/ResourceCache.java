/*
 * Indexes the repository's system schemas by target namespace at construction, storing each one's
 * location and a resource-set cache; lookups then go by namespace URI, and a repeated namespace
 * keeps its last schema.
 */
package com.fenlefen.ws;

import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.util.RRUtils;
import com.fenlefen.rr.util.ResourceFinder;
import com.fenlefen.trace.Trace;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ResourceCache {
	private Map<String, String> ns2loc = new HashMap<String, String>();
	private Map<String, ResourceSetCache> ns2rs = new HashMap<String, ResourceSetCache>();
	public final ResourceRepository rm;

	public ResourceCache(ResourceRepository rm) {
		this.rm = rm;
		setupSchemaMapping();
	}
	
	private void setupSchemaMapping() {
		for (ResourceFinder.SystemSchema ss : ResourceFinder.getSystemSchemas(rm)) {
			Trace.debug("Recording system location mapping for schema target namespace: " + ss.targetNamespace + " -> " + ss.location);
			ns2loc.put(ss.targetNamespace, ss.location);
			ResourceSetCache rsc = new ResourceSetCache();
			// The new cache receives this instance before the constructor finishes.
			rsc.init(this, ss.resourceSet);
			ns2rs.put(ss.targetNamespace, rsc);
		}
		
	}
	
	/**
	 * Null when no system schema has this namespace.
	 */
	public String mapTargetNamespaceToLocation(String namespaceURI) {
		return ns2loc.get(namespaceURI);
	}
	
	public ResourceSetCache getResourceSetForTargetNamespace(String namespaceURI) {
		return ns2rs.get(namespaceURI);
	}
	
	public static String expand(String base, String literal) {
		URI relative = RRUtils.toURI(literal);
		URI context = RRUtils.toURI(base);
		return context.resolve(relative).toString();
	}
}

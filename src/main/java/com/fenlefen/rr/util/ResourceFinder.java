package com.fenlefen.rr.util;

import com.fenlefen.rr.Payload;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.XMLPayloadParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the schemas that the product ships in the repository (the system resource sets).
 */
public class ResourceFinder {
	/**
	 * A shipped schema: its target namespace, the location of its primary resource and its set.
	 */
	public static class SystemSchema {
		public final String targetNamespace;
		public final String location;
		public final ResourceSet resourceSet;

		SystemSchema(String targetNamespace, String location, ResourceSet resourceSet) {
			this.targetNamespace = targetNamespace;
			this.location = location;
			this.resourceSet = resourceSet;
		}
	}

	public static List<SystemSchema> getSystemSchemas(ResourceRepository rm) {
		List<SystemSchema> schemas = new ArrayList<SystemSchema>();
		for (ResourceSet rs : rm.getSystemResourceSets()) {
			if (rs.urimapIDs.isEmpty())
				continue;
			URIMap map = rm.getURIMapForID(rs.urimapIDs.get(0));
			Payload p = rm.getResource(map);
			String tns = XMLPayloadParser.toDocument(p.data, p.encoding).getDocumentElement().getAttribute("targetNamespace");
			schemas.add(new SystemSchema(tns, map.location.toString(), rs));
		}
		return schemas;
	}
}

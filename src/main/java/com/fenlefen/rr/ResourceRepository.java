package com.fenlefen.rr;

import com.fenlefen.rr.es.ESResourceDAO;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * The repository of WSDL and schema resources. Synchronising a location retrieves it and every
 * resource it refers to, as a new resource set; the new items can be read at once and are kept in
 * the store when committed, or dropped by a rollback.
 */
public class ResourceRepository {
	private ESResourceDAO dao;
	private DefaultContentRetriever retriever = new DefaultContentRetriever();
	private final Hasher hasher = new Hasher();
	private final Map<String, ResourceSet> pendingSets = new HashMap<String, ResourceSet>();
	private final Map<String, URIMap> pendingMaps = new HashMap<String, URIMap>();
	private final Map<String, Payload> pendingPayloads = new HashMap<String, Payload>();

	public void init(ESResourceDAO dao) {
		this.dao = dao;
	}

	public void setContentRetriever(DefaultContentRetriever retriever) {
		this.retriever = retriever;
	}

	public ResourceSet getResourceSet(String id) {
		ResourceSet rs = pendingSets.get(id);
		return rs != null ? rs : dao.getResourceSet(id);
	}

	public List<ResourceSet> getSystemResourceSets() {
		return dao.getSystemResourceSets();
	}

	public URIMap getURIMapForID(String id) {
		URIMap map = pendingMaps.get(id);
		return map != null ? map : dao.getURIMap(id);
	}

	public Payload getResource(URIMap map) {
		Payload p = pendingPayloads.get(map.fingerprint);
		return p != null ? p : dao.getPayload(map.fingerprint);
	}

	/**
	 * Retrieves the resource at the location and the resources it refers to, relative references
	 * taken against the referring location, into a new resource set whose first URI map is the
	 * location's. Content already in the repository is not added again.
	 */
	public ResourceResult syncResource(String location) {
		ResourceSet rs = new ResourceSet(UUID.randomUUID().toString(), false);
		List<Versionable> added = new ArrayList<Versionable>();
		sync(null, com.fenlefen.rr.util.RRUtils.toURI(location), rs, added, new HashSet<URI>());
		pendingSets.put(rs.id, rs);
		added.add(rs);
		return new ResourceResult(rs, added);
	}

	private void sync(URI context, URI uri, ResourceSet rs, List<Versionable> added, Set<URI> done) {
		URI loc = context == null ? uri : context.resolve(uri);
		if (!done.add(loc))
			return;
		RemoteResource r = retriever.getResource(context, loc, null);
		Document doc = XMLPayloadParser.toDocument(r.data, r.encoding);
		String encoding = r.encoding != null ? r.encoding : doc.getXmlEncoding() != null ? doc.getXmlEncoding() : "UTF-8";
		Payload.Type type = XMLPayloadParser.WSDL_NS.equals(doc.getDocumentElement().getNamespaceURI()) ? Payload.Type.wsdl : Payload.Type.schema;
		String fingerprint = hasher.hashBlob(r.data);
		if (!pendingPayloads.containsKey(fingerprint) && dao.getPayload(fingerprint) == null) {
			Payload p = new Payload(fingerprint, type, encoding, r.data);
			pendingPayloads.put(fingerprint, p);
			added.add(p);
		}
		URIMap map = new URIMap(UUID.randomUUID().toString(), loc, fingerprint);
		pendingMaps.put(map.id, map);
		added.add(map);
		rs.urimapIDs.add(map.id);
		for (URI ref : XMLPayloadParser.getSchemaRefs(doc))
			sync(loc, ref, rs, added, done);
	}

	public void commit(Map<Versionable, VersionInfo> versions) {
		for (Map.Entry<Versionable, VersionInfo> v : versions.entrySet()) {
			dao.store(v.getKey(), v.getValue());
			pendingSets.values().remove(v.getKey());
			pendingMaps.values().remove(v.getKey());
			pendingPayloads.values().remove(v.getKey());
		}
	}

	/**
	 * Drops every item not committed.
	 */
	public void rollback() {
		pendingSets.clear();
		pendingMaps.clear();
		pendingPayloads.clear();
	}
}

/*
 * Every read goes through list, which resolves the repository entity again and loads every child
 * of one type, and find then scans those children for a field match. store turns one item into one
 * new child entity with the version fields added. getPKsForResourceSets follows the links from
 * sets to URI maps to resources.
 */
package com.fenlefen.rr.es;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.rr.Payload;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.VersionInfo;
import com.fenlefen.rr.Versionable;
import com.fenlefen.rr.util.RRUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the resource repository in the entity store: under the top-level ResourceRepository
 * entity, ResourceSet (id, system, urimapID*), URIMap (id, location, fingerprint) and Resource
 * (fingerprint, type, encoding, data) entities, each with the version it was committed with
 * (user, comment, label, time). Store failures surface as IllegalStateException.
 */
public class ESResourceDAO {
	private final EntityStore es;

	public ESResourceDAO(EntityStore es) {
		this.es = es;
	}

	/**
	 * Looked up on each call; when the entity is absent this throws EntityStoreException, which
	 * list and store wrap.
	 */
	private ESPK repository() throws EntityStoreException {
		Entity repo = new ShorthandKeyFinder(es).getEntity("/[ResourceRepository]");
		if (repo == null)
			throw new EntityStoreException("The configuration has no ResourceRepository");
		return repo.getPK();
	}

	/**
	 * Linear scan in listing order, and the first match wins when several children share the
	 * value. A null value throws NullPointerException at equals.
	 */
	private Entity find(String type, String field, String value) {
		for (Entity e : list(type))
			if (value.equals(e.getStringValue(field)))
				return e;
		return null;
	}

	private List<Entity> list(String type) {
		try {
			List<Entity> entities = new ArrayList<Entity>();
			// Loads each child in full, including the binary data of Resource entities, so one
			// lookup reads every child of the type.
			for (ESPK pk : es.listChildren(repository(), es.getTypeForName(type)))
				entities.add(es.getEntity(pk));
			return entities;
		} catch (EntityStoreException e) {
			throw new IllegalStateException("Cannot read the resource repository", e);
		}
	}

	public ResourceSet getResourceSet(String id) {
		Entity e = find("ResourceSet", "id", id);
		return e == null ? null : toResourceSet(e);
	}

	public List<ResourceSet> getSystemResourceSets() {
		List<ResourceSet> sets = new ArrayList<ResourceSet>();
		for (Entity e : list("ResourceSet"))
			if (e.getBooleanValue("system"))
				sets.add(toResourceSet(e));
		return sets;
	}

	private ResourceSet toResourceSet(Entity e) {
		ResourceSet rs = new ResourceSet(e.getStringValue("id"), e.getBooleanValue("system"));
		rs.urimapIDs.addAll(e.getStringValues("urimapID"));
		return rs;
	}

	public URIMap getURIMap(String id) {
		Entity e = find("URIMap", "id", id);
		// The id argument is reused, not read back, since find matched it exactly.
		return e == null ? null : new URIMap(id, RRUtils.toURI(e.getStringValue("location")), e.getStringValue("fingerprint"));
	}

	public Payload getPayload(String fingerprint) {
		Entity e = find("Resource", "fingerprint", fingerprint);
		// valueOf throws IllegalArgumentException if the stored type is neither wsdl nor schema.
		return e == null ? null : new Payload(fingerprint, Payload.Type.valueOf(e.getStringValue("type")),
				e.getStringValue("encoding"), e.getBinaryValue("data"));
	}

	/**
	 * Adds the item to the repository with its version.
	 */
	public void store(Versionable v, VersionInfo info) {
		try {
			Entity e;
			// Anything that is neither a ResourceSet nor a URIMap is cast to Payload, so any other
			// Versionable throws ClassCastException.
			if (v instanceof ResourceSet) {
				ResourceSet rs = (ResourceSet) v;
				e = new Entity(es.getTypeForName("ResourceSet"));
				e.setStringField("id", rs.id);
				e.setBooleanField("system", rs.system);
				// Multi-valued field with one Value per URI map ID, in list order; an empty set
				// stores an empty array.
				Value[] ids = new Value[rs.urimapIDs.size()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = new Value(rs.urimapIDs.get(i));
				e.setField("urimapID", ids);
			} else if (v instanceof URIMap) {
				URIMap m = (URIMap) v;
				e = new Entity(es.getTypeForName("URIMap"));
				e.setStringField("id", m.id);
				e.setStringField("location", m.location.toString());
				e.setStringField("fingerprint", m.fingerprint);
			} else {
				Payload p = (Payload) v;
				e = new Entity(es.getTypeForName("Resource"));
				e.setStringField("fingerprint", p.fingerprint);
				e.setStringField("type", p.type.name());
				e.setStringField("encoding", p.encoding);
				e.setBinaryField("data", p.data);
			}
			// The same four version fields are written on all three entity types.
			e.setStringField("user", info.user);
			e.setStringField("comment", info.comment);
			e.setStringField("label", info.label);
			e.setLongField("time", info.time);
			// Always adds a new child; an entity with the same id or fingerprint is not replaced.
			es.addEntity(repository(), e);
		} catch (EntityStoreException e) {
			throw new IllegalStateException("Cannot store in the resource repository", e);
		}
	}

	/**
	 * Gets the keys of the named resource sets and of the URI maps and resources they hold.
	 */
	public Collection<ESPK> getPKsForResourceSets(String[] ids) {
		// Three passes: matching sets give map IDs, matching maps give fingerprints, and those
		// select resources. Example: set a with maps m1 and m2 sharing fingerprint f yields four
		// keys (a, m1, m2 and f's resource), since the fingerprint set keeps f once.
		Set<String> wanted = new HashSet<String>(Arrays.asList(ids));
		Set<String> maps = new HashSet<String>();
		Set<String> fingerprints = new HashSet<String>();
		List<ESPK> pks = new ArrayList<ESPK>();
		for (Entity e : list("ResourceSet")) {
			if (wanted.contains(e.getStringValue("id"))) {
				pks.add(e.getPK());
				maps.addAll(e.getStringValues("urimapID"));
			}
		}
		for (Entity e : list("URIMap")) {
			if (maps.contains(e.getStringValue("id"))) {
				pks.add(e.getPK());
				fingerprints.add(e.getStringValue("fingerprint"));
			}
		}
		for (Entity e : list("Resource"))
			if (fingerprints.contains(e.getStringValue("fingerprint")))
				pks.add(e.getPK());
		// Keys come in the order sets, then maps, then resources; unknown IDs add nothing.
		return pks;
	}
}

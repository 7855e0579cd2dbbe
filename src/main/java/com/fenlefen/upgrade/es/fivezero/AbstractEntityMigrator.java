package com.fenlefen.upgrade.es.fivezero;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.util.ArrayList;
import java.util.List;

/**
 * An upgrade step over the entities of one type: preEntityMigration runs once, then migrate for
 * each entity of the type found in the store.
 */
public abstract class AbstractEntityMigrator {
	/**
	 * Runs the step on the store for the named type; the destination store is the one a step may
	 * take new content from.
	 */
	public void run(EntityStore es, String typeName, String passphrase, EntityStore destStore) throws EntityStoreException {
		EntityType type = es.getTypeForName(typeName);
		preEntityMigration(es, type, destStore);
		List<Entity> entities = new ArrayList<Entity>();
		collect(es, es.getRootPK(), type, entities);
		for (Entity e : entities)
			migrate(es, passphrase, e);
	}

	private void collect(EntityStore es, ESPK pk, EntityType type, List<Entity> out) throws EntityStoreException {
		for (ESPK child : es.listChildren(pk, null)) {
			Entity e = es.getEntity(child);
			if (e.getType().isA(type.getName()))
				out.add(e);
			collect(es, child, type, out);
		}
	}

	public void preEntityMigration(EntityStore es, EntityType type, EntityStore destStore) throws EntityStoreException {
	}

	protected abstract void migrate(EntityStore es, String passphrase, Entity e) throws EntityStoreException;
}

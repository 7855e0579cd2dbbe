package com.fenlefen.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds key values that do not clash with the other children of a parent.
 */
public class EntityNamingUtil {
	/**
	 * Gets a value for the key field that no child of that type under the parent has: the value
	 * marked with the stem, numbered when that is taken too.
	 */
	public static String getAppropriateKey(EntityStore es, ESPK parentPK, String keyField, String value, String stem, EntityType type)
			throws EntityStoreException {
		Set<String> taken = new HashSet<String>();
		for (ESPK pk : es.listChildren(parentPK, type))
			taken.add(es.getEntity(pk).getStringValue(keyField));
		String base = value.startsWith(stem) ? value : stem + value;
		String candidate = base;
		for (int i = 1; taken.contains(candidate); i++)
			candidate = base + " (" + i + ")";
		return candidate;
	}
}

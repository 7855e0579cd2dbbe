/*
 * Contract for plugins configured from an entity store and a configuration entity.
 */
package com.fenlefen.dwe;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

public interface CacheManagerPlugin {
	void configure(EntityStore kps, Entity cfg) throws EntityStoreException;
}

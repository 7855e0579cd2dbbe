/*
 * Caches WebService models built from an entity store, as a loadable module. configure finds every
 * WebService descendant of the given entity and skips those of type OriginalWebService. It builds
 * each remaining one and stores it under both its ESPK and its portable ESPK, so lookups by either
 * key succeed, then publishes itself as the static instance. unload disposes each cached model and
 * clears the map and the instance.
 */
package com.fenlefen.ws;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebServiceRepository implements LoadableModule {
	private static WebServiceRepository instance;
	
	public static WebServiceRepository getInstance() {
		return instance;
	}
	
	private Map<ESPK,WebService> wsMap = new HashMap<ESPK,WebService>();
	
	public final WebService getWebService(ESPK pk) {
		return wsMap.get(pk);
	}
	
	/**
	 * Builds and caches every WebService below the given entity, keyed by both its
	 * ESPK and its portable ESPK.
	 */
	public void configure(SolutionPack pack, Entity object) throws EntityStoreException {
		EntityStore store = pack.getStore();
		Set<ESPK> wsPKs = EntityStoreDelegate.getDescendantPKs(store, object.getPK(), "WebService");
		 
		for (ESPK wsPK : wsPKs) {
			Entity e = store.getEntity(wsPK);
			
			// OriginalWebService entities are not cached
			if (e.getType().getName().equals("OriginalWebService")) continue;
			PortableESPK ppk = PortableESPK.toPortableKey(store, wsPK);
			
			WebService ws = new WebService();
			// If one service fails to configure, the exception leaves the loop with earlier
			// services already cached and instance not yet set.
			ws.configure(store, wsPK);
			wsMap.put(wsPK, ws);
			// Each model appears twice among the map values, so unload calls dispose on it twice.
			wsMap.put(ppk, ws);
			Trace.debug("Web Service ["+ws+"] details cached for ESPK ["+wsPK+"]");
		}
		
    	instance = this;
	}
	
	public Map<ESPK,WebService> getWebServices() {
		return wsMap;
	}

	/**
	 * Nothing is built here; all loading happens in configure.
	 */
	public void load(LoadableModule parent, String entityType) {
	}

	/**
	 * This module is being unloaded; flush the cached web services.
	 */
	public void unload() {
		Trace.info("Flushing Web Service cache");
		for(WebService ws : wsMap.values())
			ws.dispose();
		wsMap.clear();
		instance = null;
	}
}

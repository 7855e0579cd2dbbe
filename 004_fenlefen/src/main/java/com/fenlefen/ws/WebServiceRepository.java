/*
 * Builds a WebService for every WebService entity below the configured entity and keeps them in a
 * map for lookup by primary key. configure publishes the repository through a static instance, and
 * unload disposes each service and clears that state.
 */
package com.fenlefen.ws;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebServiceRepository implements LoadableModule
{
	public static WebServiceRepository getInstance ()
	{ return instance; }
	
	public final WebService getWebService (ESPK pk)
	{ return wsMap.get (pk); }
	
	public void configure (ConfigContext pack, Entity object) throws EntityStoreException
	{
		// Policies are loaded from disk once per class and reused by later configure calls.
		if (wsp == null) wsp = new SystemWSPolicies ();
		resourceCache = new ResourceCache (pack.getResourceRepository ());
		EntityStore store = pack.getStore();
		Set<ESPK> wsPKs = EntityStoreDelegate.getDescendantPKs(store, object.getPK (), "WebService");
		for (ESPK wsPK : wsPKs)
		{
			PortableESPK ppk = PortableESPK.toPortableKey (store, wsPK);
			WebService ws = new WebService (resourceCache, store, wsPK, wsp);
			wsMap.put (wsPK, ws);
			// Each service is stored under both its original and its portable key, so either form
			// finds it.
			wsMap.put (ppk, ws);
			Trace.debug ("Web Service [" + ws + "] details cached for ESPK [" + wsPK + "]");
		}
		
		// Set only after every service was built; an earlier exception leaves the previous
		// instance.
		instance = this;
	}
	
	public void load (LoadableModule parent, String entityType) {}
	
	public ResourceCache getResourceCache () {return resourceCache; }
		
	public void unload ()
	{
		Trace.info ("Flushing Web Service cache");
		for (WebService ws : wsMap.values ())
			ws.dispose ();
		wsMap.clear ();
		resourceCache = null;
		instance = null;
	}
	
	private static WebServiceRepository instance;
	
	private static SystemWSPolicies wsp = null;
	private ResourceCache resourceCache;

	private Map<ESPK, WebService> wsMap = new HashMap<ESPK, WebService>();
}

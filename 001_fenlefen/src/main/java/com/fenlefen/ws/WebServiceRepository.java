/*
 * Loadable module that, when configured, builds a WebService for each WebService descendant of the
 * configured entity. Each service is indexed under both its store key and its portable key, and
 * the module then publishes itself as the static instance. unload disposes the services and clears
 * the map, the resource cache and the instance. The policies object is static, is created on the
 * first configure and is shared by every configuration.
 */
package com.fenlefen.ws;

import com.fenlefen.client.manager.actions.services.SystemWSPolicies;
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

public class WebServiceRepository implements com.fenlefen.config.LoadableModule {


  static private WebServiceRepository instance;
  static private  SystemWSPolicies wsp;

  
  public static WebServiceRepository getInstance() {
    return instance;
  }

  private Map<ESPK, WebService> wsMap = new HashMap<ESPK, WebService>();
  
  
  public final WebService getWebService(ESPK pk){
    return wsMap.get(pk);
  }

  private ResourceCache resourceCache ;

  public void configure(ConfigContext pack, Entity object) throws EntityStoreException {
    
    // Created lazily once; unload does not reset it, so it survives reloads.
    if (wsp == null)
      wsp= new SystemWSPolicies();
    
    // Each configure builds a fresh resource cache over the pack's repository.
    this.resourceCache= new ResourceCache(pack.getResourceRepository());
    
    EntityStore store = pack.getStore();
    
    Set<ESPK> wsPKs = EntityStoreDelegate.getDescendantPKs(store, object.getPK(),
            "WebService");

    for (ESPK wsPK : wsPKs) {
      
      PortableESPK ppk = PortableESPK.toPortableKey(store, wsPK);   

      WebService ws = new WebService(this.resourceCache, store, wsPK, wsp);

      // Each service is stored twice, so lookups work with either the raw key or the portable key.
      wsMap.put(wsPK, ws);
      wsMap.put(ppk, ws);
      
      Trace.debug("Web Service [" + ws + "] details cached for ESPK ["+wsPK+"]");

    }
    // The instance is published only after every service is built; if a constructor throws, the
    // earlier instance is left in place.
    instance = this;
  }
  
  /**
   * Does nothing; all loading happens in configure.
   */
  public void load(LoadableModule parent, String entityType) {
  }

  public ResourceCache getResourceCache() {
    return resourceCache;
  }

  public void unload() {
    
    Trace.info("Flushing Web Service cache");

    // values() returns each service twice because of the double keys, so dispose runs twice per
    // service and simply nulls doc again.
    for (WebService ws : wsMap.values()) {
      ws.dispose();
    }

    this.wsMap.clear();
    this.resourceCache = null;
    instance = null;
  }
  
}

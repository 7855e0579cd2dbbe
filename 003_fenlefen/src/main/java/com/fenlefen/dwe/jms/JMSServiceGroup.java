/*
 * Builds and indexes the JMS services found under a configuration entity, one JMSService per
 * matching child. Each service is configured and then stored under both its entity key and its
 * portable key, so getService resolves either form. A service whose configure throws is unloaded
 * and not registered, and the loop continues. load publishes this object through the static
 * getInstance, and unload shuts every registered service down.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class JMSServiceGroup implements LoadableModule {
    
    Map<ESPK,JMSService> services = new HashMap<ESPK,JMSService>();
    private static final PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
    /**
     * Null until load runs; a later load replaces it.
     */
    private static JMSServiceGroup instance;
    
    public void configure(SolutionPack pack, Entity object) throws EntityStoreException {
        EntityStore store = pack.getStore();
        ShorthandKeyFinder skf = new ShorthandKeyFinder(store);

        for (Entity e: skf.getEntities(object.getPK(),"[JMSService]")) {
            JMSService service = new JMSService();
            service.load(this, "JMSService");
            Trace.indentEnter();
            try {
                TraceEntity.trace(e, 5);
                // Registration happens only after configure succeeds.
                service.configure(pack, e);
                services.put(e.getPK(),service);
                services.put(ppkf.createPortableESPK(store, e.getPK()),service);
            } catch (Exception ex) {
                Trace.debug(ex);
                Trace.error("cannot reconfigure module type " + e.getType() + ": unloading the entity:" + e.getKeyValues().toString(), ex);
                try {
                    service.unload();
                } catch (Throwable thr) {
                    Trace.error("(unload failed)", thr);
                }
            }
            finally {
            	Trace.indentLeave();
            }
        }
    }

    public void load(LoadableModule parent, String entityType) {
        instance = this;
    }

    public void unload() {
        // A service stored under two keys is visited twice; the second unload does nothing because
        // the retry command and connection are already null.
        for (JMSService s: services.values()) {
            try {
                // Throwable is caught so one failing service does not stop the others from
                // unloading.
                s.unload();
            } catch (Throwable t) {
                Trace.error("Unload failed for JMSService '" + s.getName() + "'");
            }
        }
        services.clear();
    }
    
    public static JMSServiceGroup getInstance() {
        return instance;
    }
    
    /**
     * Accepts either the entity key or its portable form; returns null for unknown keys and for
     * services that failed to configure.
     */
    public JMSService getService(ESPK pk) {
        return services.get(pk);
    }
}

/*
 * Builds and holds the JMS services configured under one parent entity so other modules can look
 * them up by key. configure walks the entity's JMSService children, then loads and configures a
 * JMSService for each one. Each service is registered under both its entity key and the portable
 * form of that key, so getService finds it with either. load publishes this group as the static
 * instance that getInstance returns, so it must run before any session asks for a service. unload
 * shuts down the registered services and empties the map.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class JMSServiceGroup implements LoadableModule {
    /**
     * Each successfully configured service fills two entries here, one per key form.
     */
    Map<ESPK,JMSService> services = new HashMap<>();
    
    private static final PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
	
    @Override
    public void configure(ConfigContext pack, Entity object) throws EntityStoreException {
        EntityStore store = pack.getStore();
        ShorthandKeyFinder skf = new ShorthandKeyFinder(store);

        for (Entity e : skf.getEntities(object.getPK(), "[JMSService]")) {
            JMSService service = new JMSService();
            service.load(this, "JMSService");

            Trace.indentEnter();
            try {
                if (Trace.isDebugEnabled()) Trace.debug(TraceEntity.describeEntity(e));
                service.configure(pack, e);

                services.put(e.getPK(), service);
                // The portable key lets callers that hold a store-independent reference reach the
                // same service object.
                services.put(ppkf.createPortableESPK(store, e.getPK()), service);
            } catch (Exception ex) {
                Trace.debug(ex);
                // The service is only put in the map after configure returns, so a failed service
                // is logged, unloaded and left unregistered while the loop goes on to the next
                // entity.
                Trace.error("cannot reconfigure module type " + e.getType()+": unloading the entity:"+e.getKeyValues().toString(), ex);
                try {
                    service.unload();
                } catch (Throwable thr) {
                    Trace.error("(unload failed)", thr);
                }
            } finally {
                Trace.indentLeave();
            }
        }
    }

    @Override
    public void load(LoadableModule parent, String entityType) {
        instance = this;
    }

    @Override
    public void unload() {
        for (JMSService s : services.values()) {
            try {
                s.unload();
            } catch (Throwable t) {
                // Each failure is caught per service so the remaining services are still unloaded
                // and the map is still cleared.
                Trace.error("Unload failed for JMSService '"+ s.getName() +"'" );
            }
        }
        services.clear();
    }

    public static JMSServiceGroup getInstance() { return instance; }
    private static JMSServiceGroup instance;

    public JMSService getService(ESPK pk) {
        return services.get(pk);
    }
}

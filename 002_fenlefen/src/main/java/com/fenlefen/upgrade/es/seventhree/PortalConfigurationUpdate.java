/*
 * Builds the default Portal-registered API policy in the entity store given to the constructor.
 * All locations are shorthand keys resolved through ShorthandKeyFinder. If any of the four checked
 * keys does not resolve, schema.xml is imported first. A FilterCircuit is then created under the
 * Templates container, and two filters are appended to it: a service-context filter, then a
 * delegate to the default URL-based routing circuit. Filters are appended by walking successNode
 * links from the circuit's start reference.
 */
package com.fenlefen.upgrade.es.seventhree;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Adds the default Portal-registered API policy template
 *
 */
public class PortalConfigurationUpdate {
    /**
     * A value of 7 has the three lowest bits of the metrics mask set.
     */
    private static final int MASK_MONITOR_EVERYTHING = 7;

    
    private static final String ROUTING_DELEGATE_CC = "Routing";

    private static final String GEN_ROOT_CC = "REST API's";
    private static final String GEN_ROOT = "/[CircuitContainer]name=" 
                + "Generated Policies" + "/[CircuitContainer]name=" + GEN_ROOT_CC;

    private static final String TEMPLATES_ROOT_CC = "Templates";
    private static final String TEMPLATES_ROOT = GEN_ROOT + "/[CircuitContainer]name=" + TEMPLATES_ROOT_CC;

    private static final String DEFAULT_ROUTING = TEMPLATES_ROOT + "/[FilterCircuit]name="
            + "Default URL-based Routing";

    private static final String DEFAULT_PORTAL_API_CC = "Default Portal-registered API";
    private static final String SERVICE_CONTEXT_FILTER_NAME = "Set service context";
    
    public static final String DEFAULT_PORTAL_API = TEMPLATES_ROOT + "/[FilterCircuit]name=" + DEFAULT_PORTAL_API_CC;

    private final ShorthandKeyFinder shkf;
    private final EntityStore store;


    public PortalConfigurationUpdate(final EntityStore es) {
        store = es;
        shkf = new ShorthandKeyFinder(es);
    }

    /**
     * Creates the default Portal-registered API policy when any part of it is missing.
     * 
     * @throws EntityStoreException
     */
    public void createDefaultPortalApiPolicy() throws EntityStoreException {
        // The method returns early only when all four keys resolve; if any one is missing, the
        // import runs and a new circuit is added.
        if( shkf.getEntity(GEN_ROOT) != null &&
            shkf.getEntity(TEMPLATES_ROOT) != null &&
            shkf.getEntity(DEFAULT_ROUTING) != null &&
            shkf.getEntity(DEFAULT_PORTAL_API) != null
            ) {
            // everything is already present, skip adding entities
            return;
        }
        
        this.load("schema.xml");
        
        // The Templates container and routing circuit must resolve after the import, because getPK
        // is called on both lookups directly.
        Entity circuit = makeEntity( shkf.getEntity(TEMPLATES_ROOT).getPK(), 
                "[FilterCircuit]name=" + DEFAULT_PORTAL_API_CC);
        
        createServiceContextFilter(circuit, true);
        createCircuitDelegateFilter(circuit, 
                shkf.getEntity(DEFAULT_ROUTING).getPK(), ROUTING_DELEGATE_CC, true);
    }
    
    /**
     * Import the xml resource found next to this class
     * @param esdata
     * @throws EntityStoreException
     */
    private void load(final String esdata) throws EntityStoreException {
        // The resource name is resolved relative to this class's package, and the stream is closed
        // when the block exits. An IOException is logged and not rethrown.
        try ( InputStream is = PortalConfigurationUpdate.class.getResourceAsStream(esdata); ) {
            store.importData(is);
        } catch (IOException e) {
            Trace.error(e);
        }
    }
    
    
    // @formatter:off
    private Entity makeEntity(final ESPK parent, final String shk) throws EntityStoreException {
        // The entity is added under the parent and then reloaded, so the returned copy carries the
        // key the store assigned.
        Entity e = com.fenlefen.es.EntityStoreDelegate.create( store, shk );
        return store.getEntity( store.addEntity(parent, e) );
    }
    
    private Entity createServiceContextFilter(
            final Entity circuit,
            final boolean appendToCircuit) throws EntityStoreException {
        Entity filter = makeEntity( circuit.getPK(), "[ServiceContextFilter]name=" + SERVICE_CONTEXT_FILTER_NAME );
        
        filter.setStringField( "serviceName", "${api.name}" );
        filter.setIntegerField( "metricsMask", MASK_MONITOR_EVERYTHING );
        filter.setStringField( "clientAttributeName", "authentication.subject.id" );
        filter.setBooleanField( "compositeContext", false );
      
        // The field values set above exist only on this object until this update runs.
        // appendFilter only links to this filter by its key.
        store.updateEntity( filter ); // need to save now!
        
        if( appendToCircuit )
            appendFilter( circuit, filter );
        
        return filter;
    }

    private Entity createCircuitDelegateFilter(
            final Entity circuit,
            final ESPK requestPolicyPK,
            final String filterName,
            final boolean appendToCircuit) throws EntityStoreException {
        // When no routing policy key is given, no delegate filter is created and null is returned.
        if(EntityStore.ES_NULL_PK.equals( requestPolicyPK ) )
            return null;
        Entity filter = makeEntity( circuit.getPK(), "[CircuitDelegateFilter]name=" + filterName );
        filter.setReferenceField( "circuitPK", requestPolicyPK );
        store.updateEntity( filter );
        if( appendToCircuit )
            appendFilter( circuit, filter );
        return filter;
    }


    private Entity appendFilter(final Entity circuit, final Entity newFilter) throws EntityStoreException {
        // If the circuit is empty, start points at the new filter. Otherwise the chain is followed
        // to its last filter. For example, with start→A→B and B having no successNode, B's
        // successNode becomes the new filter.
        ESPK nextPK = circuit.getReferenceValue( "start" );
        if( EntityStore.ES_NULL_PK.equals( nextPK ) ) {
            circuit.setReferenceField( "start", newFilter.getPK() );
            store.updateEntity(circuit);
        } else {
            Entity filter = null;
            while( EntityStore.ES_NULL_PK.equals(nextPK) == false ) {
                filter = store.getEntity(nextPK);
                nextPK = filter.getReferenceValue( "successNode" );
            }
            // Here nextPK began non-null, so the loop ran at least once and filter holds the last
            // node.
            if( filter != null ) {
                filter.setReferenceField( "successNode", newFilter.getPK() );
                store.updateEntity(filter);
            }
        }
        return newFilter;
    }
 // @formatter:on
}

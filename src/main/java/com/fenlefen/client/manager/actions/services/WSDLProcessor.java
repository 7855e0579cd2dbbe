package com.fenlefen.client.manager.actions.services;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;

/**
 * Creates the configuration through which imported services are reached.
 */
public class WSDLProcessor {
    /**
     * Adds under the transport a listener of the type with the given {name, value} fields. A
     * listener given no name is named after its path ("uriprefix"), so a path that a listener of
     * the type already serves there fails with DuplicateKeysException.
     */
    public static Entity createListener(EntityStore es, ESPK transportPK, String type, Object[][] fields) throws EntityStoreException {
        Entity listener = EntityStoreDelegate.createDefaultedEntity(es, type);
        listener.setFields(fields);
        if (listener.getStringValue("name") == null) {
            listener.setStringField("name", listener.getStringValue("uriprefix"));
        }
        return es.getEntity(es.addEntity(transportPK, listener));
    }
}

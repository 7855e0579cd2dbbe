/*
 * touchPath parses the path into levels and rebuilds each level as a one-level shorthand step. It
 * looks that step up under the current entity, creates it when missing, and descends into it. An
 * empty path returns the parent itself.
 */
package com.fenlefen.client.policy;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;

/**
 * Policy editing helpers.
 */
public class Util {
    /**
     * The entity at a relative shorthand path ("[Type]field=value/...") below the parent, each
     * missing step being created with the field values it names.
     */
    public static Entity touchPath(EntityStore es, ESPK parentPK, String path) throws EntityStoreException {
        ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
        Entity current = es.getEntity(parentPK);
        for (PortableESPK.Level level : ShorthandKeyFinder.toPortableKey(path).getLevels()) {
            StringBuilder step = new StringBuilder("[").append(level.getType()).append(']');
            for (String[] id : level.getIds()) {
                // Only the first id follows ']' directly; later ids get a comma, for example
                // "[CircuitContainer]name=Foo".
                step.append(step.charAt(step.length() - 1) == ']' ? "" : ",").append(id[0]).append('=')
                        .append(ShorthandKeyFinder.escapeFieldValue(id[1]));
            }
            Entity next = shkf.getEntity(current.getPK(), step.toString());
            if (next == null) {
                // The new entity is built from the same step text, so its fields match the lookup
                // and a repeated call finds it instead of adding another.
                next = es.getEntity(es.addEntity(current.getPK(), EntityStoreDelegate.create(es, step.toString())));
            }
            current = next;
        }
        return current;
    }
}

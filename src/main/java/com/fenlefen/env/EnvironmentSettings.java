/*
 * Walks the entity tree depth-first below the store root and, for every field value, takes either
 * the plain text or, for a reference, the expansion string that EnvExpandEntity yields for it. Any
 * text matching the environment-expansion pattern is recorded under the field name, and entities
 * with at least one such field are keyed by their portable shorthand key.
 */
package com.fenlefen.env;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.store.util.env.EnvExpandEntity;

import java.util.Map;
import java.util.TreeMap;

/**
 * Finds the environmentalized fields of a configuration: plain values holding ${env.*} or
 * ${system.*} expressions, and references bound late to such an expression.
 */
public class EnvironmentSettings implements IEnvironmentSettings {
    private final EntityStore store;

    public EnvironmentSettings(EntityStore store) {
        this.store = store;
    }

    public EnvironmentalizedEntities getEnvSettings() throws EntityStoreException {
        EnvironmentalizedEntities found = new EnvironmentalizedEntities();
        // Only descendants of the root are examined, since collect reads children and never the
        // root entity itself.
        collect(store.getRootPK(), found.getEntities());
        return found;
    }

    private void collect(ESPK pk, Map<String, Map<String, String>> into) throws EntityStoreException {
        for (ESPK child : store.listChildren(pk, null)) {
            Entity e = store.getEntity(child);
            Map<String, String> fields = new TreeMap<String, String>();
            for (Field f : e.getAllFields()) {
                for (Value v : f.getValues()) {
                    String expr = v.getRef() != null ? EnvExpandEntity.getExpansionString(v.getRef()) : v.getData();
                    if (expr != null && EnvExpandEntity.envExpandPattern.matcher(expr).find()) {
                        // A field with several matching values keeps only the last one, because
                        // put replaces earlier entries.
                        fields.put(f.getName(), expr);
                    }
                }
            }
            if (!fields.isEmpty()) {
                // The shorthand form of the portable key names the entity independently of
                // store-specific keys.
                into.put(PortableESPK.toPortableKey(store, child).toShorthandString(), fields);
            }
            collect(child, into);
        }
    }
}

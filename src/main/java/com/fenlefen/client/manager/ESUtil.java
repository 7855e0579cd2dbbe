package com.fenlefen.client.manager;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.util.HashSet;
import java.util.Set;

/**
 * Entity store helpers for configuration editing.
 */
public class ESUtil {
    /**
     * A name for an entity of the type under the parent that no other child of that type has:
     * the wanted name, else the wanted name with "_1", "_2", ... appended. The entity being
     * renamed (null for a new one) does not count as a clash.
     */
    public static String getAppropriateName(EntityStore es, ESPK parentPK, ESPK entityPK, String name, EntityType type) throws EntityStoreException {
        Set<String> taken = new HashSet<String>();
        for (ESPK pk : es.listChildren(parentPK, type)) {
            if (!pk.equals(entityPK)) {
                taken.add(es.getEntity(pk).getStringValue("name"));
            }
        }
        String candidate = name;
        for (int count = 1; taken.contains(candidate); count++) {
            candidate = name + "_" + count;
        }
        return candidate;
    }
}

package com.fenlefen.es;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An entity with everything below it, read from a store, that can be copied (grafted) under
 * another parent. References between entities of the branch point into the copy.
 */
public class EntityBranch {
    private final Entity top;
    private final Map<ESPK, List<Entity>> children = new HashMap<ESPK, List<Entity>>();

    public EntityBranch(EntityStore store, ESPK pk) throws EntityStoreException {
        top = store.getEntity(pk);
        read(store, top);
    }

    private void read(EntityStore store, Entity e) throws EntityStoreException {
        List<Entity> l = new ArrayList<Entity>();
        for (ESPK c : store.listChildren(e.getPK(), null)) {
            Entity ce = store.getEntity(c);
            l.add(ce);
            read(store, ce);
        }
        children.put(e.getPK(), l);
    }

    /**
     * Adds a copy of the branch under the parent and returns the key of the copy of its top.
     * The keys made are added to madeKeys and the old to new key pairs put in keyMap, when given.
     */
    public ESPK graftTo(EntityStore store, ESPK parentPK, Set<ESPK> madeKeys, Map<ESPK, ESPK> keyMap) throws EntityStoreException {
        Map<ESPK, ESPK> map = keyMap != null ? keyMap : new HashMap<ESPK, ESPK>();
        List<ESPK> made = new ArrayList<ESPK>();
        ESPK newTop = copy(store, top, parentPK, map, made);
        for (ESPK pk : made) {
            Entity e = store.getEntity(pk);
            boolean changed = false;
            for (Field f : e.getReferenceFields()) {
                Value[] vals = f.getValues();
                for (int i = 0; i < vals.length; i++) {
                    ESPK to = vals[i].getRef() == null ? null : map.get(vals[i].getRef());
                    if (to != null) {
                        vals[i] = new Value(to);
                        changed = true;
                    }
                }
                e.setField(f.getName(), vals);
            }
            if (changed) {
                store.updateEntity(e);
            }
        }
        if (madeKeys != null) {
            madeKeys.addAll(made);
        }
        return newTop;
    }

    private ESPK copy(EntityStore store, Entity e, ESPK parentPK, Map<ESPK, ESPK> map, List<ESPK> made) throws EntityStoreException {
        ESPK oldPK = e.getPK();
        Entity c = e.cloneEntityFields();
        ESPK newPK = store.addEntity(parentPK, c);
        map.put(oldPK, newPK);
        made.add(newPK);
        for (Entity child : children.get(oldPK)) {
            copy(store, child, newPK, map, made);
        }
        return newPK;
    }
}

package com.fenlefen.es;

import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers over an entity store: making entities, finding them by shorthand or portable key,
 * listing children sorted, finding entities with fields of a given type.
 */
public class EntityStoreDelegate {

    /**
     * An entity and the names of its fields of the type that was searched for.
     */
    public static class TypedFieldEntity {
        private final Entity entity;
        private final List<String> fieldNames;

        TypedFieldEntity(Entity entity, List<String> fieldNames) {
            this.entity = entity;
            this.fieldNames = fieldNames;
        }

        public Entity getEntity() {
            return entity;
        }

        public List<String> getFieldNames() {
            return fieldNames;
        }
    }

    public static Entity createDefaultedEntity(EntityStore store, String typeName) throws EntityStoreException {
        return new Entity(store.getTypeForName(typeName));
    }

    public static Entity createDefaultedEntity(EntityStore store, EntityType type) {
        return new Entity(type);
    }

    /**
     * A new entity (not added) of the type of a shorthand step "[Type]field=value,...", holding
     * those field values.
     */
    public static Entity create(EntityStore store, String shorthandStep) throws EntityStoreException {
        PortableESPK.Level step = ShorthandKeyFinder.toPortableKey(shorthandStep).getLevels().get(0);
        Entity e = new Entity(store.getTypeForName(step.getType()));
        for (String[] id : step.getIds()) {
            e.setStringField(id[0], id[1]);
        }
        return e;
    }

    /**
     * Adds under the parent a new entity of the type holding the given {name, value} fields and
     * returns it as stored.
     */
    public static Entity create(EntityStore store, ESPK parentPK, String typeName, Object[][] fields) throws EntityStoreException {
        Entity e = createDefaultedEntity(store, typeName);
        e.setFields(fields);
        return store.getEntity(store.addEntity(parentPK, e));
    }

    public static Entity getEntity(EntityStore store, ESPK pk) throws EntityStoreException {
        return store.getEntity(pk);
    }

    /**
     * The entity at a shorthand path relative to the given entity, or null.
     */
    public static Entity getEntity(EntityStore store, ESPK start, String shorthandPath) throws EntityStoreException {
        return new ShorthandKeyFinder(store).getEntity(start, shorthandPath);
    }

    /**
     * The store's key of the entity that a key (portable or not) names.
     */
    public static ESPK getEntityForKey(EntityStore store, ESPK pk) throws EntityStoreException {
        return store.getEntity(pk).getPK();
    }

    /**
     * The children of the type, ordered by the given fields (numbers as numbers).
     */
    public static List<Entity> getSortedChildEntities(EntityStore store, ESPK parentPK, EntityType type, final String[] sortFields) throws EntityStoreException {
        List<Entity> l = new ArrayList<Entity>();
        for (ESPK pk : store.listChildren(parentPK, type)) {
            l.add(store.getEntity(pk));
        }
        Collections.sort(l, (a, b) -> {
            for (String f : sortFields) {
                int c = compare(a.getStringValue(f), b.getStringValue(f));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return l;
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * The keys of the entities of the type (or a type extending it) below the given entity.
     */
    public static Set<ESPK> getDescendantPKs(EntityStore store, ESPK pk, String typeName) throws EntityStoreException {
        Set<ESPK> found = new LinkedHashSet<ESPK>();
        for (ESPK child : store.listChildren(pk, null)) {
            if (store.getEntity(child).getType().isA(typeName)) {
                found.add(child);
            }
            found.addAll(getDescendantPKs(store, child, typeName));
        }
        return found;
    }

    /**
     * The entities that hold fields of the given field type ("encrypted", say), among the given
     * keys or, for null, the whole store.
     */
    public static TypedFieldEntity[] findEntitiesWithTypedFields(EntityStore store, String fieldType, Set<ESPK> pks) throws EntityStoreException {
        Collection<ESPK> candidates = pks;
        if (candidates == null) {
            candidates = getDescendantPKs(store, store.getRootPK(), store.getBaseType().getName());
        }
        List<TypedFieldEntity> found = new ArrayList<TypedFieldEntity>();
        for (ESPK pk : candidates) {
            Entity e = store.getEntity(pk);
            List<String> names = new ArrayList<String>();
            for (String name : e.getType().getAllFieldNames()) {
                if (!e.getType().getFieldType(name).isRefType() && fieldType.equals(e.getType().getFieldType(name).getType())) {
                    names.add(name);
                }
            }
            if (!names.isEmpty()) {
                found.add(new TypedFieldEntity(e, names));
            }
        }
        return found.toArray(new TypedFieldEntity[found.size()]);
    }
}

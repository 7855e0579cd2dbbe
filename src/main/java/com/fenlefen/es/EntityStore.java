package com.fenlefen.es;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;

/**
 * A store of typed entities in a tree: each entity has a parent (the root has none), a type from
 * the store's type repository and fields, some of which refer to other entities by key.
 */
public interface EntityStore {
    /**
     * The key that refers to no entity.
     */
    ESPK ES_NULL_PK = new NullPK();

    final class NullPK implements ESPK {
        private NullPK() {
        }

        public String toString() {
            return "-1";
        }
    }

    void connect(String url, Properties credentials) throws EntityStoreException;

    void disconnect() throws EntityStoreException;

    void initialize() throws EntityStoreException;

    void reset() throws EntityStoreException;

    ESPK getRootPK();

    EntityType getBaseType() throws EntityStoreException;

    EntityType getTypeForName(String name) throws EntityStoreException, UnknownTypeException;

    Collection<String> getSubtypes(String type) throws EntityStoreException;

    /**
     * True if the type repository holds the named type.
     */
    default boolean hasType(String name) {
        try {
            getTypeForName(name);
            return true;
        } catch (EntityStoreException e) {
            return false;
        }
    }

    EntityType addType(InputStream stream) throws EntityStoreException;

    EntityType updateType(InputStream stream) throws EntityStoreException;

    ESPK decodePK(String stringifiedPK) throws EntityStoreException;

    Entity getEntity(ESPK pk) throws EntityStoreException;

    Entity getEntity(ESPK pk, String[] fields) throws EntityStoreException;

    ESPK addEntity(ESPK parentPK, Entity entity) throws EntityStoreException;

    void updateEntity(Entity entity) throws EntityStoreException;

    void deleteEntity(ESPK pk) throws EntityStoreException;

    Collection<ESPK> listChildren(ESPK pk, EntityType type) throws EntityStoreException;

    Collection<ESPK> findChildren(ESPK pk, Field[] fvals, EntityType ofType) throws EntityStoreException;

    Collection<ESPK> findReferringEntities(ESPK targetEntityPK) throws EntityStoreException;

    void startTransaction() throws EntityStoreException;

    void commit() throws EntityStoreException;

    void rollback() throws EntityStoreException;

    void exportContents(OutputStream out, Collection<ESPK> startNodes, int flags) throws EntityStoreException;

    Collection<ESPK> importData(InputStream stream) throws EntityStoreException;

    void registerChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException;

    void deregisterChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException;
}

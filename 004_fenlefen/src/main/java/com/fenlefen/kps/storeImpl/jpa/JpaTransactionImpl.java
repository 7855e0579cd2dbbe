/*
 * Stores each object of the store's type as one JPA row holding its JSON text, its primary id and
 * up to five index column values, and runs create, update, delete, get and query against those
 * rows. The constructor builds the property-to-column map once from the store's keys. Writes use
 * that map to fill the index columns, and queries use it to pick which idx column to compare. Each
 * write begins its own JPA transaction on the shared EntityManager and commits it. On failure it
 * rolls back, then rethrows ObjectNotFound or reports the error through Utils.runtimeException.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.AbstractTransaction;
import com.fenlefen.kps.storeImpl.Keys;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class JpaTransactionImpl extends AbstractTransaction {

    /**
     * Property name to index column number, counted from 0 and fixed at construction; read by
     * getIndexValues and getIndexColumn.
     */
    private Map<String, Integer> dbIndexMap;
    protected EntityManager em;
    private Json json;

    public JpaTransactionImpl(AbstractStore store, EntityManager em) {
        super(store);
        this.em = em;
        json = new Json();
        // Built here, so a missing primary key or too many index columns is reported when the
        // transaction is created, before any read or write.
        dbIndexMap = getDBIndexMap();
    }

    /**
     * The new row gets typeId from the store's type, objectId from the primary key, index columns
     * from getIndexValues and the whole object as JSON text. Any exception, including one from
     * commit, rolls back if still active and goes to Utils.runtimeException.
     */
    public void createInternal(Map<String, Object> object, int ttl) throws ObjectExists {
        em.getTransaction().begin();
        try {
            String typeId = store.getType().getIdentity();
            String objectId = store.getKeys().getPrimaryId(object).toString();
            ArrayList<String> indexValues = getIndexValues(object);
            String value = json.toJson(object);

            DbObject o = new DbObject(typeId, objectId, indexValues, value);
            // em.persist is given the instance returned by merge, which is the one managed by em.
            DbObject dbo = em.merge(o);
            em.persist(dbo);

            em.getTransaction().commit();
        } catch (Exception e) {
            rollbackTxn();
            Utils.runtimeException(store, "Failed to create object", e);
        }
    }

    public void updateInternal(Map<String, Object> update, int ttl) throws ObjectNotFound {
        em.getTransaction().begin();
        try {
            String id = store.getKeys().getPrimaryId(update).toString();
            // Throws ObjectNotFound when no row matches; the catch below rolls back and rethrows
            // it unchanged.
            DbObject dbo = getDbObject(id);

            // We need to perform a read-update-write semantic here. Get the object current value, set it's new value and re-save it.
            Map<String, Object> current = json.fromJson(dbo.getValue(), store.getType());
            // Merges the update into the stored value, for example current {a:1,b:2} with update
            // {b:3,c:null} gives {a:1,b:3}.
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (null != value) {
                    current.put(entry.getKey(), entry.getValue());
                } else {
                    // null means remove the property, not set it to null.
                    current.remove(key);
                }
            }

            // Index columns are recomputed from the merged map, so removing an indexed property
            // leaves its column null.
            ArrayList<String> indexValues = getIndexValues(current);
            dbo.setIndexValues(indexValues);
            String value = json.toJson(current);
            dbo.setValue(value);
            em.merge(dbo);
            em.getTransaction().commit();
        } catch (ObjectNotFound e) {
            rollbackTxn();
            throw e;
        } catch (Exception e) {
            rollbackTxn();
            Utils.runtimeException(store, "Failed to update object", e);
        }
    }

    @Override
    public void delete(Object id) throws ObjectNotFound {
        em.getTransaction().begin();
        try {
            DbObject dbo = getDbObject(id.toString());
            // em.remove is given the managed instance that merge returns.
            em.remove(em.merge(dbo));
            em.getTransaction().commit();
        } catch (ObjectNotFound e) {
            rollbackTxn();
            throw e;
        } catch (Exception e) {
            rollbackTxn();
            Utils.runtimeException(store, "Failed to delete object", e);
        }
    }

    public Map<String, Object> getInternal(KeyQuery query) throws ObjectNotFound {
        // The first query value is the primary key of the object.
        String id = query.getValues().get(0).toString();
        // Runs outside any JPA transaction; a missing row raises ObjectNotFound from getDbObject.
        DbObject dbo = getDbObject(id);

        return json.fromJson(dbo.getValue(), store.getType());
    }

    public Iterator<Map<String, Object>> iteratorInternal() {
        // An empty key list adds no conditions in dbIterator, so every row of the store's type is
        // returned.
        return dbIterator(new KeyQuery(Collections.emptyList(), Collections.emptyList()));
    }

    protected Iterator<Map<String, Object>> queryIteratorInternal(KeyQuery query) {
        return dbIterator(query);
    }

    @Override
    public void close() {
        // The isOpen check lets close be called more than once.
        if (em.isOpen()) {
            em.close();
        }
    }

    /**
     * Looks up by the (objectId, typeId) pair through the named query. Zero rows raise
     * ObjectNotFound and more than one row raises a RuntimeException, so callers get exactly one
     * row or an exception.
     */
    private DbObject getDbObject(String id) throws ObjectNotFound {
        Query q = em.createNamedQuery("getDbObject")
                .setParameter("objectId", id.toString())
                .setParameter("typeId", store.getType().getIdentity());
        List<DbObject> result = q.getResultList();
        if (!result.isEmpty()) {
            if (result.size() == 1) {
                return result.get(0);
            } else {
                Trace.error("Expected a single object. Received " + result.size() + " objects for query: " + id + ", on store: " + store.getIdentity());
                throw new RuntimeException("Expected a single object. Received " + result.size());
            }
        } else {
            Trace.debug("could not find object: " + id + " in store: " + store.getIdentity());
            throw new ObjectNotFound("could not find object in store");
        }
    }

    private Iterator<Map<String, Object>> dbIterator(KeyQuery query) {
        // Build a JPQL query for the type, matching the primary key or the mapped index columns.
        // Query values are bound as positional parameters.
        StringBuilder queryString = new StringBuilder("SELECT o FROM DbObject o WHERE o.typeId = '" + store.getType().getIdentity() + "'");
        // For query keys [pk, "city"] with city mapped to column 2, the string gains " AND
        // o.objectId = ?1 AND o.idx2 = ?2". Values are bound as their toString text.
        int querySize = query.getKeys().size();
        String[] queryValue = new String[querySize];
        Keys keys = store.getKeys();
        String pk = keys.hasPrimaryKey() ? keys.getPrimaryKey() : null;
        // paramIndex is always i + 1, because JPQL positional parameters start at 1.
        for (int i=0,paramIndex=1;i<querySize;i++,paramIndex++) {
            String queryKey = query.getKeys().get(i);
            if (queryKey.equals(pk)) {
                queryValue[i] = query.getValues().get(i).toString();
                queryString.append(" AND o.objectId = ?"+paramIndex);
            } else {
                // Any key other than the primary key must be in dbIndexMap to be queried.
                int indexColumn = getIndexColumn(queryKey);
                queryValue[i] = query.getValues().get(i).toString();
                queryString.append(" AND o.idx"+indexColumn+" = ?"+paramIndex);
            }
        }

        List<Map<String, Object>> oList = new ArrayList<>();
        Query createQuery = em.createQuery(queryString.toString());
        // Binds parameter i to queryValue[i - 1], matching the numbering used when the string was
        // built.
        for (int i=1,min=0;i<=querySize;i++,min++) {
            createQuery.setParameter(i, queryValue[min]);
        }

        // All matching rows are loaded and converted here, so the returned iterator walks an
        // in-memory list.
        List<DbObject> dboList = createQuery.getResultList();
        for (DbObject dbo : dboList) {
            oList.add(json.fromJson(dbo.getValue(), store.getType()));
        }

        return oList.iterator();
    }

    private ArrayList<String> getIndexValues(Map<String, Object> object) {
        // Always five slots, one per index column, with unmapped or absent properties left null.
        // For map {name:0, city:1} and object {name:"a"}, this gives ["a", null, null, null,
        // null].
        ArrayList<String> result = new ArrayList<>(5);
        for (int i=0;i<5;i++) {
            result.add(null);
        }

        for (String index : dbIndexMap.keySet()) {
            Object o = object.get(index);
            if (o != null) {
                result.set(dbIndexMap.get(index), o.toString());
            }
        }

        if (Trace.isDebugEnabled()) {
            Utils.debug(store, "getIndexValues: result: " + result);
        }
        return result;
    }

    private int getIndexColumn(String queryKey) {
        Integer result = dbIndexMap.get(queryKey);
        if (result != null) {
            return result;
        }
        Utils.runtimeException(store, "Configuration error: Query keys must be indexed. See table structure in Policy Studio for property: " + queryKey);
        return -1;
    }

    private void rollbackTxn() {
        // Checked because the failure may come after commit has ended the transaction, and JPA
        // throws IllegalStateException when rolling back an inactive one.
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
    }

    // Maps secondary key parts and other indexes to the DB index columns (up to 5). The primary key is stored separately.
    private Map<String, Integer> getDBIndexMap() {
        Keys keys = store.getKeys();
        if (!keys.hasPrimaryKey()) {
            Utils.runtimeException(store, "Configuration error: Priamry key not defined.");
        }

        // For primary key id, secondary key [a,b] and indexes [id,a,c], this gives {a:0, b:1,
        // c:2}. id is skipped as the primary key and a as a secondary key part.
        Map<String, Integer> result = new HashMap<>();
        int count = 0;

        // secondary key is a composite index so its parts take the first index columns
        if (!keys.secondaryKeyEqualsPrimaryKey()) {
            for (String key : keys.getSecondaryKey()) {
                result.put(key, count);
                count++;
            }
        }

        List<String> indexes = store.getKeys().getIndexes();
        for (String index : indexes) {
            if (!index.equals(keys.getPrimaryKey()) && !keys.getSecondaryKey().contains(index)) {
                result.put(index, count);
                count++;
            }
        }

        // count is the number of columns assigned, and getIndexValues provides only five.
        if (count > 5) {
            Utils.runtimeException(store, "Too many indexes found. You can have up to 5 indexes. This does not incude the primary key. Secondary keys are included here. The DB Index map is now: " + result);
        }
        if (Trace.isDebugEnabled()) {
            Utils.debug(store, "The DB index map is: " + result);
        }
        return result;
    }
}

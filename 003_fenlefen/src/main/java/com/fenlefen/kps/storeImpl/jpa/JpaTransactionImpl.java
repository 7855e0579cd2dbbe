/*
 * Stores each object as a set of Property rows, one per map entry, keyed by type id, object id and
 * property name. Values pass through the Json helper before writing and after reading, using the
 * store's type to restore them. A JPA transaction begins in the constructor, and commit or
 * rollback ends it and closes the EntityManager, so an instance serves a single unit of work.
 * Reads go through getRawObject for one object, or through a paged query for object ids followed
 * by a query for their rows.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.TransactionImpl;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class JpaTransactionImpl extends TransactionImpl {

    /**
     * Owned by this transaction and closed by commit or rollback; subclasses use it directly.
     */
    protected EntityManager em;

    private Json json;

    public JpaTransactionImpl(AbstractStore store, EntityManager em) {
        super(store);
        this.em = em;
        this.json = new Json();
        // Started here so every create, update, delete and query runs inside it.
        em.getTransaction().begin();
    }

    @Override
    public void createInternal(Map<String, Object> object) throws ObjectExists {
        // The primary id's string form becomes the object id of every row written.
        String id = store.getPrimaryId(object).toString();
        // check if it exists
        try {
            if (Trace.isDebugEnabled()) {
                Trace.debug("Creating an object. Checking if object exists with id: " + id + " in store: " + store.getIdentity());
            }
            // getRawObject returns only when rows exist for this id, so reaching the next line
            // means the object is already stored.
            getRawObject(id);
            throw new ObjectExists("Object: " + object + ", with id: " + id + ", already exists in store: " + store.getIdentity());
        } catch (ObjectNotFound e) {
            // not found , insert properties
            toJson(object);
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                // One row per entry, using the value's toString; setValue sends long strings to
                // the large-value column.
                Property p = new Property(this.store.getType().getIdentity(), id, entry.getKey(), entry.getValue().toString());
                Property dbP = em.merge(p);
                em.persist(dbP);
            }
            fromJson(object);
        }
    }

    @Override
    public void updateInternal(Map<String, Object> updatedObject) throws ObjectNotFound {
        // Writes only the differences: changed values are merged, new names inserted and missing
        // names removed. With stored {a:1,b:2} and updated {a:1,c:3}, a is left alone, c is
        // inserted and b is removed.
        String id = store.getPrimaryId(updatedObject).toString();
        toJson(updatedObject);
        Map<String, Property> currentObject = getRawObject(id);
        // find updated and added properties
        for (Map.Entry<String, Object> entrySet : updatedObject.entrySet()) {
            String name = entrySet.getKey();
            // The cast expects toJson to have left every value as a String.
            String updatedValue = (String) entrySet.getValue();
            Property currentValue = currentObject.get(name);
            if (currentValue != null) {
                if (!currentValue.getValue().equals(updatedValue)) {
                    // updated
                    currentValue.setValue(updatedValue);
                    em.merge(currentValue);
                }
            } else {
                // new property
                Property p = new Property(this.store.getType().getIdentity(), id, name, updatedValue);
                Property dbP = em.merge(p);
                em.persist(dbP);
            }
        }
        // now identify any properties that have been removed
        for (Map.Entry<String, Property> entrySet : currentObject.entrySet()) {
            // A stored name absent from the updated map means the property was removed.
            if (!updatedObject.containsKey(entrySet.getKey())) {
                // this is no longer present on updated object
                em.remove(em.merge(entrySet.getValue()));
            }
        }
        fromJson(updatedObject);
    }

    @Override
    public void delete(Object id) throws ObjectNotFound {
        // Removes every row of the object, or throws ObjectNotFound when it has none.
        Map<String, Property> o = getRawObject(id);
        for (Property p : o.values()) {
            em.remove(em.merge(p));
        }
    }

    @Override
    public List<Map<String, Object>> queryInternal(Query query, int start, int end) {
        if (query instanceof SimpleAndQuery) {
            SimpleAndQuery q = (SimpleAndQuery) query;

            // look up a single object by its id
            try {
                // A SimpleAndQuery is treated as a lookup by its single value as object id; an
                // unknown id gives an empty list.
                Map<String, Property> o = getRawObject(q.getSingleValue());
                return Collections.singletonList(fromDbJson(o));
            } catch (ObjectNotFound e) {
                return Collections.emptyList();
            }
        } else if (query instanceof ContainsQuery) {
            // return all or any containing filter value
            ContainsQuery cq = (ContainsQuery) query;
            String filter = cq.getValue();
            // Paging is applied to distinct object ids first and rows are loaded afterwards, so
            // start and end count objects, not rows; start 0 and end 4 return at most 5 objects.
            List<String> oids = getOids(filter, start, end);
            if (oids.size() > 0) {
                List<Property> resultList = getProperties(oids);
                // group by object id
                Map<String, Map<String, Object>> result = new HashMap<>();
                // Rows are grouped into one map per object id; the HashMap means the returned
                // order need not follow the id order.
                for (Property entity : resultList) {
                    String oid = entity.getObjectId();
                    Map<String, Object> o = result.get(oid);
                    if (o == null) {
                        o = new HashMap<>();
                        result.put(oid, o);
                    }
                    o.put(entity.getName(), entity.getValue());
                }
                List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> o : result.values()) {
                    fromJson(o);
                    r.add(o);
                }
                return r;
            } else {
                return Collections.emptyList();
            }
        } else {
            throw new IllegalArgumentException("Store: " + store.getIdentity() + ". Unsupported query: " + query.getCacheKey());
        }
    }

    /**
     * An object matches when any of its rows of this type contains the filter in value or
     * largeValue; a null filter matches every object of the type. The end index is inclusive.
     */
    private List<String> getOids(String filter, int start, int end) {
        // returns a list of object ids that matches the filter, applies subsequent paging
        String q = null;
        if (filter != null) {
            q = "SELECT DISTINCT p.objectId FROM Property p WHERE p.typeId = :typeId AND (p.value LIKE :filter OR p.largeValue LIKE :filter)";
        } else {
            q = "SELECT DISTINCT p.objectId FROM Property p WHERE p.typeId = :typeId";
        }
        javax.persistence.Query query = em.createQuery(q).setParameter("typeId", this.store.getType().getIdentity());
        if (filter != null) {
            // The filter is placed between '%' signs unescaped, so '%' or '_' inside it also act
            // as LIKE wildcards.
            query.setParameter("filter", "%" + filter + "%");
        }
        query.setFirstResult(start).setMaxResults(end - start + 1);
        List<String> result = query.getResultList();
        return result;
    }

    private List<Property> getProperties(List<String> oids) {
        // if we have some oids (all or any containing filter), we filter, else we just get all properties of this type
        if (oids != null && oids.size() > 0) {
            String query = "SELECT p FROM Property p WHERE p.typeId = :typeId AND p.objectId IN :oids";
            return em.createQuery(query).setParameter("typeId", this.store.getType().getIdentity()).setParameter("oids", oids)
                    .getResultList();
        } else {
            return em.createQuery("SELECT p FROM Property p WHERE p.typeId = :typeId")
                    .setParameter("typeId", this.store.getType().getIdentity()).getResultList();
        }
    }

    @Override
    public int getCount() {
        // Counts distinct object ids of this type, so an object with five rows counts once.
        javax.persistence.Query q = em
                .createQuery("SELECT count(DISTINCT p.objectId) FROM Property p WHERE p.typeId = :typeId")
                .setParameter("typeId", this.store.getType().getIdentity());
        Number result = (Number) q.getSingleResult();
        return result.intValue();
    }

    @Override
    public void commit() {
        try {
            // The manager is closed even when commit throws.
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    @Override
    public void rollback() {
        // After commit or an earlier rollback the manager is closed, so a further rollback does
        // nothing.
        if (!em.isOpen()) {
            return;
        }
        try {
            // Only an active transaction is rolled back, but the manager is always closed.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        } finally {
            em.close();
        }
    }

    private void toJson(Map<String, Object> object) {
        try {
            json.toJsonProperties(object);
        } catch (Exception e) {
            throw new RuntimeException("Could not covert object to json: " + object, e);
        }
    }

    private void fromJson(Map<String, Object> object) {
        try {
            json.fromJsonProperties(object, this.store.getType());
        } catch (Exception e) {
            throw new RuntimeException("Could not covert object to json: " + object, e);
        }
    }

    /**
     * Rebuilds a name-to-value map from the rows, then restores typed values through fromJson.
     */
    private Map<String, Object> fromDbJson(Map<String, Property> o) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Property p : o.values()) {
            result.put(p.getName(), p.getValue());
        }
        fromJson(result);
        return result;
    }

    /**
     * Returns all rows of the object within this type, keyed by name; the id is matched by its
     * toString, so Integer 7 and "7" find the same rows. No rows means ObjectNotFound.
     */
    private Map<String, Property> getRawObject(Object id) throws ObjectNotFound {
        Map<String, Property> result = new HashMap<String, Property>();
        javax.persistence.Query q = em
                .createQuery("SELECT p FROM Property p WHERE p.objectId = :objectId AND p.typeId = :typeId")
                .setParameter("objectId", id.toString()).setParameter("typeId", this.store.getType().getIdentity());
        List<Property> pList = q.getResultList();
        if (pList != null && pList.size() > 0) {
            for (Property p : pList) {
                result.put(p.getName(), p);
            }
            return result;
        } else {
            throw new ObjectNotFound("could not find object: " + id);
        }
    }
}

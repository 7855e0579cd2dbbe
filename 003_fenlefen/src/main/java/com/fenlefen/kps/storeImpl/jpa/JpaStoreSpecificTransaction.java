/*
 * Transaction that reads and writes whole instances of one entity class rather than Property rows.
 * Incoming maps are copied onto a new or found bean through BeanMap setters, and beans are turned
 * back into maps holding only the store type's property names. The JPA transaction, commit and
 * rollback come from JpaTransactionImpl.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.beanutils.BeanMap;

class JpaStoreSpecificTransaction extends JpaTransactionImpl {

    private Class<?> classz;

    public JpaStoreSpecificTransaction(AbstractStore store, EntityManager em, Class<?> classz) {
        super(store, em);
        this.classz = classz;
    }

    @Override
    public void createInternal(Map<String, Object> object) {
        try {
            // The entity class needs a public no-argument constructor. Any failure rolls back and
            // closes the manager, and the exception is rethrown.
            Object entity = classz.newInstance();
            update(entity, object);
            // merge returns a managed copy, and that copy is the one persisted.
            Object dbEntity = em.merge(entity);
            em.persist(dbEntity);
        } catch (Exception e) {
            rollback();
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Map<String, Object>> queryInternal(Query query, int start, int end) {
        if (query instanceof SimpleAndQuery) {
            SimpleAndQuery saq = (SimpleAndQuery) query;
            // A single value is used as the primary key for a direct find.
            if (saq.isSingleValue()) {
                Object o = em.find(classz, saq.getSingleValue());
                if (o != null) {
                    return Collections.singletonList(toMap(o));
                } else {
                    return Collections.emptyList();
                }
            } else {
                // Values bind to positional parameters 1..n in order. No row gives an empty list,
                // and more than one makes getSingleResult throw.
                javax.persistence.Query q = em.createNamedQuery((String) store.getConfig().get("objectQuery"));
                for (int i = 0; i < saq.getValues().size(); i++) {
                    q.setParameter(i + 1, saq.getValues().get(i));
                }
                try {
                    return Collections.singletonList(toMap(q.getSingleResult()));
                } catch (NoResultException e) {
                    return Collections.emptyList();
                }
            }
        } else if (query instanceof ContainsQuery) {
            // The filter value of the ContainsQuery is not used; every row of the class is
            // returned, paged.
            javax.persistence.Query q = em.createQuery("SELECT o FROM " + classz.getName() + " o ");
            // The end index is inclusive: start 0 and end 9 ask for 10 rows.
            q.setFirstResult(start).setMaxResults(end - start + 1);
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            for (Object o : q.getResultList()) {
                result.add(toMap(o));
            }
            return result;
        } else {
            throw new IllegalArgumentException("Store: " + store.getIdentity() + ". Unsupported query: " + query.getCacheKey());
        }
    }

    @Override
    public void updateInternal(Map<String, Object> object) throws ObjectNotFound {
        // Only an existing row can be updated; its bean properties are overwritten from the map
        // before merging.
        Object id = store.getPrimaryId(object);
        Object entity = em.find(classz, id);
        if (entity == null) {
            throw new ObjectNotFound("Object with id: " + id + ", does not exist in store: " + store.getIdentity());
        }
        update(entity, object);
        em.merge(entity);
    }

    @Override
    public int getCount() {
        // Counts every row of the class, not only rows of this store's type.
        javax.persistence.Query q = em.createQuery("SELECT COUNT(o) FROM " + classz.getName() + " o ");
        Number result = (Number) q.getSingleResult();
        return result.intValue();
    }

    @Override
    public void delete(Object id) throws ObjectNotFound {
        Object o = em.find(classz, id);
        if (o == null) {
            throw new ObjectNotFound("Object with id: " + id + ", does not exist in store: " + store.getIdentity());
        }
        // Deletes by primary key, throwing ObjectNotFound when no row exists.
        em.remove(em.merge(o));
    }

    protected Class<?>[] getEntityClassNames() {
        return new Class[]{classz};
    }

    /**
     * BeanMap exposes every readable bean property, and retainAll drops names the store type
     * doesn't declare; a bean with id, name and class properties under a type declaring id and
     * name yields a map of only id and name.
     */
    private Map<String, Object> toMap(Object entity) {
        Set<String> requiredPropertyNames = store.getType().getProperties().keySet();
        Map<String, Object> result = new HashMap<>(new BeanMap(entity));
        result.keySet().retainAll(requiredPropertyNames);
        return result;
    }

    /**
     * Each map key is set through the bean's setter, so a key with no writable property makes
     * putAll throw.
     */
    private void update(Object entity, Map<String, Object> object) {
        BeanMap bean = new BeanMap(entity);
        bean.putAll(object);
    }
}

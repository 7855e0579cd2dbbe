/*
 * Copies annotated Java objects to and from field maps in a KPS store chosen by alias, and opens a
 * fresh transaction for each operation. Create and update turn the object into a map through
 * fieldsFromJava, send that map through the transaction, and copy the returned map back into the
 * same object through fieldsFromStorage. Secondary-key pairs become a KeyQuery built from two
 * parallel lists. Search hands its open transaction to the KpsSearchResult it returns, so the
 * caller must close that result; exists closes it itself.
 */
package com.fenlefen.persistence.kps;

import com.fenlefen.common.Pair;
import com.fenlefen.common.util.Functional;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.persistence.Storage;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KpsStorage<T> extends Storage<T> 
{
    /**
     * Passed to KPS on every operation to fetch the store. When the constructor gets null, it is
     * read from the class's KpsObject.defstore.
     */
    private final String storeAlias;
    /**
     * Annotation that selects which object fields are copied in both directions. The public
     * constructor uses KpsField.
     */
    private final Class<? extends Annotation> fieldAnnoClass;

    public KpsStorage(Class<T> theClass)
    {
        this(theClass, null, KpsField.class);
    }

    protected KpsStorage(Class<T> theClass, String storeAlias, Class<? extends Annotation> fieldAnnoClass)
    {
        super(theClass);
        this.fieldAnnoClass = fieldAnnoClass;
        KpsObject typeAnnotation = 
            theClass.getAnnotation(KpsObject.class); 
        // With no alias given, theClass must carry KpsObject, because its defstore supplies the
        // alias.
        if(null == storeAlias)
        {
            this.storeAlias = typeAnnotation.defstore();
            if(this.storeAlias == null) throw new NullPointerException("no store specified");
        }
        else
        {
            this.storeAlias = storeAlias;
        }
    }
    
    /**
     * The store is looked up again on each call rather than kept in a field.
     */
    protected Store getStore()
    {
        return KPS.getInstance().getStore(storeAlias);
    }
    
    private Transaction beginTransaction()
    {
        return getStore().beginTransaction();
    }
    
    public void update(T object) throws ObjectExists, ObjectNotFound
    {
        update(object, 0);
    }
    
    public void update(T object, int ttl) throws ObjectExists, ObjectNotFound
    {
        final Map<String, Object> fields = new HashMap<>();
        // A field reported as removed is stored as a null entry, so the sent map still names it.
        // Create leaves such fields out instead.
        fieldsFromJava(object, new ModifyFieldHandler() {
            @Override
            public void set(String name, Object value)
            {
                fields.put(name, value);
            }

            @Override
            public void remove(String name)
            {
                fields.put(name, null);
            }}, fieldAnnoClass);
        
        Transaction t = beginTransaction();
        try
        {
            // Whatever update returns is copied into the caller's object, so the object ends up
            // holding the store's view of the record.
            fieldsFromStorage(object, t.update(fields, ttl), fieldAnnoClass);
        }
        finally
        {
            // The transaction is closed even when update throws ObjectExists or ObjectNotFound.
            t.close();
        }
    }
    
    public void create(T object) throws ObjectExists
    {
        create(object, 0);
    }

    public void create(T object, int ttl) throws ObjectExists
    {
        final Map<String, Object> fields = new HashMap<>();
        fieldsFromJava(object, new ModifyFieldHandler() {
            @Override
            public void set(String name, Object value)
            {
                fields.put(name, value);
            }

            @Override
            public void remove(String name){}
        }, fieldAnnoClass);

        Transaction t = beginTransaction();
        try
        {
            // The map returned by create is copied into the object, the same way as in update.
            fieldsFromStorage(object, t.create(fields, ttl), fieldAnnoClass);
        }
        finally
        {
            t.close();
        }
    }

    public void read(final String id, T object) throws ObjectNotFound
    {
        Transaction transaction = beginTransaction();
        try
        {
            fieldsFromStorage(object, transaction.get(id), fieldAnnoClass);
        }
        finally
        {
            transaction.close();
        }
    }  

    @SafeVarargs
    public final void read(T object, Pair<String,?>... secondaryKey) throws ObjectNotFound
    {
        // Pairs ("name","x") and ("group",7) become keys [name, group] and values ["x", 7], in
        // that order.
        Pair<List<String>,List<?>> listPair = toPairOfLists(secondaryKey);
        Transaction transaction = beginTransaction();
        try
        {
            fieldsFromStorage(object, transaction.get(new KeyQuery(listPair.left, listPair.right)), fieldAnnoClass);
        }
        finally
        {
            transaction.close();
        }
    }
    
    public Object readField(final String id, final String field) throws ObjectNotFound
    {
        Transaction transaction = beginTransaction();
        try
        {
            Map<String, Object> fields = transaction.get(id);
            // containsKey is checked, so a field present with a null value returns null. An absent
            // field falls through to the ObjectNotFound below, after the transaction is closed.
            if(fields.containsKey(field)) return fields.get(field);
        }
        finally
        {
            transaction.close();
        }
        
        // This is the same exception type as a missing record, so callers cannot tell the two
        // cases apart.
        throw new ObjectNotFound("Record does not have field: " + field);
    }
    
    @SafeVarargs
    public final Object readField(final String field, final Pair<String,?>... secondaryKey) throws ObjectNotFound
    {
        Pair<List<String>,List<?>> listPair = toPairOfLists(secondaryKey);
        Transaction transaction = beginTransaction();
        try
        {
            Map<String, Object> fields = transaction.get(new KeyQuery(listPair.left, listPair.right));
            if(fields.containsKey(field)) return fields.get(field);
        }
        finally
        {
            transaction.close();
        }
        
        throw new ObjectNotFound("Record does not have field: " + field);
    }

    @SafeVarargs
    final public void updateField(final String fieldName, final Object value, final Pair<String, ?>... secondaryKey) throws ObjectNotFound, ObjectExists
    {
        Pair<List<String>, List<?>> listPair = toPairOfLists(secondaryKey);
        Transaction transaction = beginTransaction();
        try
        {
            // The whole record is read, one entry is replaced, and the full map is written back
            // within the same transaction. What update returns is discarded.
            Map<String, Object> fields = transaction.get(new KeyQuery(listPair.left, listPair.right));
            fields.put(fieldName, value);
            transaction.update(fields);
        }
        finally
        {
            if(null != transaction) transaction.close();
        }
    }

    public KpsSearchResult<T> search(String key, Object value)
    {
        return search(null, new Pair[]{new Pair<>(key, value)});
    }
    
    public KpsSearchResult<T> search(String key, Object value, T obj)
    {
        // Passing obj makes the converter refill that single instance for every record, so each
        // element yielded is the same object.
        return search(obj, new Pair<>(key, value));
    }

    @SafeVarargs
    public final KpsSearchResult<T> search(Pair<String, ?>... keyPairs)
    {
        return search(null, keyPairs);
    }
    
    @SafeVarargs
    private final KpsSearchResult<T> search(final T obj, Pair<String, ?>... keyPairs)
    {
        // Stays null until construction succeeds, and the finally block uses that to decide
        // whether to close the transaction.
        KpsSearchResult<T> result = null;
        Transaction transaction = beginTransaction();
        try
        {
            // The open transaction is handed over to the result, which owns it from here on; the
            // caller closes it through the result.
            result = new KpsSearchResult<>(
                transaction,
                toQuery(keyPairs),
                type, 
                new Functional.Apply<Map<String, Object>, T>(){
                    @Override
                    public T apply(Map<String, Object> f)
                    {
                        // A new instance is created for each record unless a target object was
                        // supplied.
                        T t = obj == null ? createInstance(type) : obj;
                        fieldsFromStorage(t, f, fieldAnnoClass);
                        return t;
                    }});
            return result;
        }
        finally
        {
            // the result keeps the transaction open; close it only if no result was created
            if(null == result && null != transaction) transaction.close();
        }
    }
    
    /** Whether the search found an object; the search result is closed either way. */
    private boolean found(KpsSearchResult<T> find)
    {
        try
        {
            // This only checks that a first match exists; no further records are walked.
            return find.iterator().hasNext();
        }
        finally
        {
            find.close();
        }
    }

    public boolean exists(String key, Object value)
    {
        KpsSearchResult<T> find = search(key, value);
        return found(find);
    }

    public boolean exists(String key, Object value, T obj)
    {
        KpsSearchResult<T> find = search(key, value, obj);
        return found(find);
    }

    @SafeVarargs
    public final boolean exists(Pair<String, ?>... keyPairs)
    {
        KpsSearchResult<T> find = search(null, keyPairs);
        return found(find);
    }

    @SafeVarargs
    public final <U> boolean exists(T obj, Pair<String, U>... keyPairs)
    {
        KpsSearchResult<T> find = search(obj, keyPairs);
        return found(find);
    }
    
    public <U> void delete(String key, U value)
    {
        delete(new Pair<>(key, value));
    }

    public void delete(Pair<String, ?>... keyPairs)
    {
        Transaction transaction = null;
        try
        {
            transaction = beginTransaction();
            // The matches are fetched and deleted in the same transaction.
            transaction.delete(transaction.query(toQuery(keyPairs)));
        }
        finally
        {
            transaction.close();
        }
    }

    /**
     * A null or empty pair array gives a null query, and KpsSearchResult treats that as iterating
     * every record.
     */
    @SafeVarargs
    private final KeyQuery toQuery(Pair<String, ?>... keyPairs)
    {
        KeyQuery result;
        if(null == keyPairs || 0 == keyPairs.length)
        {
            result = null;
        }
        else
        {
            Pair<List<String>,List<?>> listPair = toPairOfLists(keyPairs);
            result = new KeyQuery(listPair.left, listPair.right);
        }
        return result;
    }

    /**
     * Keeps the pair order and keeps duplicate keys. Index i in both lists comes from the same
     * pair.
     */
    @SafeVarargs
    private final Pair<List<String>, List<?>> toPairOfLists(Pair<String, ?>... keyPairs)
    {
        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Pair<String, ?> pair : keyPairs)
        {
            keys.add(pair.left);
            values.add(pair.right);
        }
        return new Pair<>(keys, values);
    }
    
    public void delete(String id) throws ObjectNotFound
    {
        final Transaction tx = beginTransaction();
        try
        {
            tx.delete(id);
        }
        finally
        {
            tx.close();
        }
    }
    
    /**
     * Passes no key pairs, so no query is built and the result walks every record. The caller must
     * close it.
     */
    public KpsSearchResult<T> all()
    {
        return search(null);
    }   
}

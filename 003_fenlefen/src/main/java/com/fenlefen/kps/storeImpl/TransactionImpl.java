/*
 * Base Transaction that wraps subclass hooks with the store's validation and processors. create
 * and update validate the object against the store's type, pass it to each processor's pre-create
 * or pre-update step in list order, then call createInternal or updateInternal. query calls
 * queryInternal and runs every processor's postRead on each result in reverse list order. The
 * internal hooks and delete throw UnsupportedOperationException unless overridden. commit and
 * rollback do nothing, and getCount reports -1.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.ObjectProcessor;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;
import com.fenlefen.trace.Trace;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Base transaction implementation.
 */
public class TransactionImpl implements Transaction {
    
    /**
     * StoreImplTransaction casts this to StoreImpl to reach its store-specific methods.
     */
    protected AbstractStore store;
    
    public TransactionImpl(AbstractStore abstractStore) {
        this.store = abstractStore;
    }
    
    /**
     * @see com.fenlefen.kps.Transaction#create(java.util.Map)
     */
    @Override
    public void create(Map<String, Object> object) throws ObjectExists {
        validate(object);
        
        List<ObjectProcessor> processors = store.getProcessors();
        // The same object is handed to each processor in turn, before the primary id check and
        // createInternal.
        for (ObjectProcessor processor : processors) {
            if (Trace.isDebugEnabled()) {
                Trace.debug("Creating an object in store with id: " + store.getIdentity()+ ". Applying processor.preCreate with processor: " + processor);
            }
            processor.preCreate(store.getType(), object);
        }
        
        // Check if primary id exists.
        store.getPrimaryId(object);
        
        // Do business logic.
        createInternal(object);
    }
    
    protected void createInternal(Map<String, Object> object) throws ObjectExists {
        throw new UnsupportedOperationException("Read only Store. Create method not supported.");
    }
    
    @Override
    public Map<String, Object> get(Object id) throws ObjectNotFound {
        Query query = new SimpleAndQuery(store, id);
        // get asks for start 1 and end 0, which StoreImpl ignores for a SimpleAndQuery. The
        // query's returnSingleValue then reduces the list to its result.
        List<Map<String, Object>> result = query(query, 1, 0);
        return query.returnSingleValue(result);
    }
    
    @Override
    public List<Map<String, Object>> query(Query query, int start, int end) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("Querying objects in store with id: " + store.getIdentity()+ ". Query: " + query + ". Start: " + start + ". End: " + end);
        }
        
        // Read processors act on the returned objects themselves. With StoreImpl these are clones,
        // so the cached objects are untouched.
        List<Map<String, Object>> result = queryInternal(query, start, end);
        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> object = result.get(i);
            applyReadProcessors(object);
            if (Trace.isDebugEnabled()) {
                Trace.debug("filter: Object: " + i);
                store.logObject(object);
            }
        }
        
        return result;
    }
    
    protected List<Map<String, Object>> queryInternal(Query query, int start, int end) {
        throw new UnsupportedOperationException("Store must support the query method");
    }
    
    @Override
    public void update(Map<String, Object> object) throws ObjectNotFound {
        validate(object);
        
        List<ObjectProcessor> processors = store.getProcessors();
        for (ObjectProcessor processor : processors) {
            processor.preUpdate(store.getType(), object);
        }
        
        updateInternal(object);
    }
    
    protected void updateInternal(Map<String, Object> object) throws ObjectNotFound {
        throw new UnsupportedOperationException("Read only Store. Update method not supported.");
    }
    
    @Override
    public void delete(Object id) throws ObjectNotFound {
        if (Trace.isDebugEnabled()) {
            Trace.debug("Deleting object in store with id: " + store.getIdentity()+ ". Id: " + id);
        }
        
        throw new UnsupportedOperationException("Read only Store. Delete method not supported.");
    }
    
    @Override
    public int getCount() {
        // Should be overriden by a specific implementation
        return -1;
    }
    
    @Override
    public void commit() {
    }
    
    @Override
    public void rollback() {
    }
    
    private void validate(Map<String, Object> object) {
        Type type = store.getType();
        type.validate(object);
    }
    
    /**
     * For processors A then B, create runs A then B, while reading runs B then A.
     */
    private void applyReadProcessors(Map<String, Object> object) {
        List<ObjectProcessor> processors = store.getProcessors();
        
        // Apply read processors in reverse order.
        for (ListIterator<ObjectProcessor> iterator = processors.listIterator(processors.size()); iterator.hasPrevious();) {
            ObjectProcessor processor = iterator.previous();
            processor.postRead(store.getType(), object);
        }
    }
}

/*
 * Forwards each write, query, count and commit of a transaction to the StoreImpl it was opened on
 * by casting the inherited store field. A store of another class fails with ClassCastException.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.query.Query;

import java.util.List;
import java.util.Map;

/**
 * Transaction that delegates to a StoreImpl.
 */
class StoreImplTransaction extends TransactionImpl {
    
    public StoreImplTransaction(AbstractStore abstractStore) {
        super(abstractStore);
    }

    @Override
    public void createInternal(Map<String, Object> object) throws ObjectExists {
        ((StoreImpl)store).create(object);
    }
    
    @Override
    public void updateInternal(Map<String, Object> object) throws ObjectNotFound {
        ((StoreImpl)store).update(object);
    }
    
    /**
     * delete is overridden directly rather than through an internal hook, so the base class's
     * debug trace and read-only error are bypassed.
     */
    @Override
    public void delete(Object id) throws ObjectNotFound {
        ((StoreImpl)store).delete(id);
    }
    
    @Override
    public List<Map<String, Object>> queryInternal(Query query, int start, int end) {
        return ((StoreImpl)store).query(query, start, end);
    }
    
    @Override
    public int getCount() {
        return ((StoreImpl)store).getCount();
    }
    
    @Override
    public void commit() {
        ((StoreImpl)store).commit();
    }
}

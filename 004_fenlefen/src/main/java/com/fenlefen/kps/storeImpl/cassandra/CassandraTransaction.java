/*
 * Implements AbstractTransaction's hooks for a CassandraStore by casting the wrapped store and
 * forwarding each call straight to the matching store method. Because the hooks declare only
 * ObjectNotFound or ObjectExists, the store's checked FileNotFoundException, LoadFailure and
 * InterruptedException are rethrown wrapped in RuntimeException. The wrapped store must be a
 * CassandraStore, or the casts throw ClassCastException.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.AbstractTransaction;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.trace.Trace;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple {@link com.fenlefen.kps.Transaction} implementation.
 */
public class CassandraTransaction extends AbstractTransaction {
    /**
     * Package-private. CassandraStore.beginTransaction creates it with that store.
     */
    CassandraTransaction(AbstractStore abstractStore) {
        super(abstractStore);
    }

    @Override
    public void createInternal(Map<String, Object> o, int ttl) throws ObjectExists {
        ((CassandraStore)store).create(o, ttl);
    }

    @Override
    public void updateInternal(Map<String, Object> o, int ttl) throws ObjectNotFound{
        // Forwards to CassandraStore.update, which first checks that the object exists and throws
        // ObjectNotFound when it is missing.
        try {
            ((CassandraStore)store).update(o, ttl);
        } catch (FileNotFoundException | LoadFailure | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void delete(Object id) throws ObjectNotFound{
        if (Trace.isDebugEnabled())
            Utils.debug(store, "Deleting object. Id: " + id);

        // The delete looks up the row first, so an unknown id surfaces as ObjectNotFound.
        try {
            ((CassandraStore)store).delete(id);
        } catch (FileNotFoundException | LoadFailure | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Object> getInternal(KeyQuery keyQuery) throws ObjectNotFound {
        try {
            // Only the first value of keyQuery is used as the primary id.
            return ((CassandraStore)store).get(keyQuery);
        } catch (FileNotFoundException | LoadFailure | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Iterator<Map<String, Object>> iteratorInternal() throws FileNotFoundException, LoadFailure, InterruptedException {
        return ((CassandraStore)store).iterator();
    }

    @Override
    public void close() {
        // Closes the store only when it is a CassandraStore. CassandraStore.close holds no
        // resources of its own.
        if(store!=null && store instanceof CassandraStore ){
            ((CassandraStore)store).close();
        }
    }

    @Override
    protected Iterator<Map<String, Object>> queryIteratorInternal(KeyQuery keyQuery) {
        // Keys and values are paired by index and sent to BasicDmlOperations.readQuery.
        return ((CassandraStore)store).queryIterator(keyQuery);
    }

}

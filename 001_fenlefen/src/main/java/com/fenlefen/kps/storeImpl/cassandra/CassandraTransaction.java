/*
 * Forwards each transaction operation directly to the CassandraStore it was built for, casting the
 * inherited store field. It keeps no state and buffers no writes, so each create, update or delete
 * reaches Cassandra at the moment it is called.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.AbstractTransaction;

import java.util.Iterator;
import java.util.Map;

/**
 * The store passed in must be a CassandraStore, because every method casts it.
 */
class CassandraTransaction extends AbstractTransaction {
    public CassandraTransaction(AbstractStore abstractStore) {
        super(abstractStore);
    }

    public void createInternal(Map<String,Object> o, int ttl) throws ObjectExists {
        ((CassandraStore)store).create(o, ttl);
    }

    /**
     * The store checks for the row first, so a missing id raises ObjectNotFound.
     */
    public void updateInternal(Map<String,Object> o) throws ObjectNotFound {
        ((CassandraStore)store).update(o);
    }

    public void delete(Object id) throws ObjectNotFound {
        ((CassandraStore)store).delete(id);
    }

    public Map<String,Object> getInternal(KeyQuery query) throws ObjectNotFound {
        return ((CassandraStore)store).get(query);
    }

    public Iterator<Map<String,Object>> iteratorInternal() {
        return ((CassandraStore)store).iterator();
    }

    @Override
    protected Iterator<Map<String, Object>> queryItertorInternal(final KeyQuery query) {
        return ((CassandraStore)store).queryIterator(query);
    }

    /**
     * Delegates to the store's close, which does nothing.
     */
    public void close() {
        ((CassandraStore)store).close();
    }

    
}

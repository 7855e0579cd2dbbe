/*
 * Adapts the generic transaction to CassandraStore by forwarding create, update, delete, query,
 * count and commit directly to the store, with no buffering of its own.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.TransactionImpl;

import java.util.List;
import java.util.Map;

class CassandraTransaction extends TransactionImpl {
	/**
	 * Each method casts store to CassandraStore, so the store given here must be one;
	 * beginTransaction passes itself.
	 */
	public CassandraTransaction(AbstractStore abstractStore) {
		super(abstractStore);
	}
    @Override
	public void createInternal(Map<String, Object> o) throws ObjectExists {
		((CassandraStore)store).create(o);			
	}
	@Override
	public void updateInternal(Map<String, Object> o) throws ObjectNotFound {
		((CassandraStore)store).update(o);		
	}
	@Override
	public void delete(Object id) throws ObjectNotFound {
		((CassandraStore)store).delete(id);	
	}
	@Override
	public List<Map<String, Object>> queryInternal(Query query, int start, int end) {
		return ((CassandraStore)store).query(query, start, end);
	}
	@Override
	public int getCount() {
		return ((CassandraStore)store).getCount();
	}
	@Override
	public void commit() {
		((CassandraStore)store).commit();
	}
}

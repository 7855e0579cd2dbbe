/*
 * Adapts the transaction operations to a memory store by casting the shared store to MemoryStore
 * and forwarding each create, update, delete, get, iterate and close call to it. The ttl given to
 * createInternal is not passed on.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.query.KeyQuery;

import java.util.Iterator;
import java.util.Map;

class MemoryStoreTransaction extends AbstractTransaction
{
	public MemoryStoreTransaction(AbstractStore store) {
		super(store);
	}

	@Override
	public void createInternal(Map<String, Object> o, int ttl) throws ObjectExists {
		((MemoryStore)store).create(o);
	}

	@Override
	public void updateInternal(Map<String, Object> o) throws ObjectNotFound {
		((MemoryStore)store).update(o);
	}

	@Override
	public void delete(Object id) throws ObjectNotFound {
		((MemoryStore)store).delete(id);
	}

	@Override
	public Map<String, Object> getInternal(KeyQuery query) throws ObjectNotFound {
		return ((MemoryStore)store).get(query);
	}

	@Override
	public Iterator<Map<String, Object>> iteratorInternal() {
		return ((MemoryStore)store).iterator();
	}

	/**
	 * Closing the transaction closes the store itself; for StoreImpl that writes the cache to its
	 * file.
	 */
	@Override
	public void close() {
		((MemoryStore)store).close();
	}
}

package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.storeImpl.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Turns an iterator of ids into objects by primary key lookup. Ids whose object cannot be found
 * are skipped.
 */
class CassandraObjectIterator implements Iterator<Map<String, Object>> {

	private CassandraStore store;
	private Iterator<String> idIterator;
	private Map<String,Object> next;

	public CassandraObjectIterator(CassandraStore store, Iterator<String> iterator) {
		super();
		this.store = store;
		this.idIterator = iterator;
	}

	/**
	 * Consumes ids until one resolves to an object, unless an object is already held for the
	 * next call to next().
	 */
	@Override
	public boolean hasNext() {
		if (next != null) {
			return true;
		}
		// CQL - may not be up to date or consistent with object availability. This means 
		// iterator may contain deleted/expired objects depending on consistency level.
		while (idIterator.hasNext()) {
			String nextId = idIterator.next();
			try {
				next = store.primaryKeyQuery(nextId);
				return true;
			} catch (ObjectNotFound e) {
				Utils.debug(store, "Object not available with id (possibly deleted, expired or unavailable with current consistency levels): " + nextId);
			}
		}
		
		return false;
	}

	@Override
	public Map<String,Object> next() {
		// Returns the object resolved by hasNext() and clears it so the next id is consumed.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Map<String,Object> result = next;
		next = null;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove() operation is not supported during iteration");
	}
	
}

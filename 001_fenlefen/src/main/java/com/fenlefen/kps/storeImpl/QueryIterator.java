package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.query.KeyQuery;

import java.util.Iterator;
import java.util.Map;

/**
 * Iterate across maps and only returns maps which match all query
 */
class QueryIterator implements Iterator<Map<String,Object>>
{
	private Iterator<Map<String,Object>> iterator;
	private KeyQuery query;
	private Map<String,Object> nextObject;
	private AbstractTransaction txn;
	
	public QueryIterator(AbstractTransaction txn, Iterator<Map<String,Object>> iterator, KeyQuery query)
	{
		this.txn = txn;
		this.iterator = iterator;
		this.query = query;
		nextObject = null;
	}

	/**
	 * Each call consumes entries from the underlying iterator until one matches every query key.
	 * A match already found and not yet returned by next() is kept, so repeated calls are safe.
	 */
	@Override
	public boolean hasNext() {
		if (nextObject != null) {
			return true;
		}
		while (iterator.hasNext()) {
			Map<String,Object> next = iterator.next();
			boolean allPropertiesMatch = true; // all query parameters match
			for (int i=0; i<query.getKeys().size(); i++) {
				String queryKey = query.getKeys().get(i);
				Object queryValue = query.getValues().get(i);				
				String v = (String) next.get(queryKey);
				// A missing or null property never matches. Values are cast to String and compared
				// exactly.
				if (!(v != null && v.equals(queryValue))) {
					allPropertiesMatch = false;
				}
			}
			if (allPropertiesMatch) {
				nextObject=next;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the map found by the last hasNext(), or null once hasNext() has returned false.
	 */
	@Override
	public Map<String,Object> next() {
	    Map<String,Object> result = nextObject;
	    nextObject = null;
	    return result;
	}

    @Override
    public void remove() {
        throw new UnsupportedOperationException(Utils.getMsgPrefix(txn.store) + "remove() during iteration is not supported.");
    }
}

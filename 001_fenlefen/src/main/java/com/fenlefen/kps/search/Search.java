package com.fenlefen.kps.search;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Currently this implementation is not suitable for a production environment. It is an inefficient "proof-of-concept"
 * style implementation. Here is a list of identified shortcomings that need to be addressed:
 * 
 * 1. Tokens are not sorted in any way, which means that the same search request may return a different page depending on when
 *    object was inserted. Sorting should be implemented and preferred based on search context.
 *    
 * 2. The index should be kept (cached) in memory instead of regenerating it on the fly. A proper data structure should be used to
 *    improve cache performance.
 *    
 * 3. "Count" feature: should return exact or approximated number of records found in a DB (depending on the caller's decision).  
 *    
 * 4. Search patterns: all objects found in the index should be returned. The current "contains first N characters" pattern is not
 *    effective if an item may contain the same substring twice. Other semantics and pattern syntax should be defined and implemented.
 *    
 * 5. The entire index is regenerated on each start. The implementation should be more sophisticated:
 *    + it should store its data (the index) in streams (a file/DB BLOB)
 *    + the IO operations should happen asynchronously with regular intervals
 *    + Even if index itself may not be persisted for performance/resources reasons, the metadata (timestamps and number of indexed
 *      objects) should be persisted. This would allow incremental update of the index and would require reading audit data starting
 *      at the moment when the index was originally created.  
 *    
 */
public class Search {
	/** builds the index from all objects in the store */
	public void load(Store store) {
		// Reads every object in one transaction; the finally closes it even if a lookup or add()
		// throws partway through.
		Utils.debug(store, "Generating index...");
		// Set before the loop, because add() logs through this field rather than the parameter.
		this.store = store;

		Transaction txn = store.beginTransaction();
		try {
			String key = store.getPrimaryKey();
			for (Map<String, Object> o: txn) {
				// An object whose primary key value is null throws NullPointerException here and
				// ends the load.
				String id = o.get(key).toString();
				// not thread safe!, only to be called once
				add(id, o);
			}
		} finally {
			txn.close(); 
		}
		Utils.debug(store, "Done");
	}

	/** adds an object to the index */
	public void add(String id, Map<String, Object> o) {
		Set<String> tokens = extract(o);
		for (String token: tokens) {
			Set<String> ids = index.get(token);
			if (ids == null)
				ids = new HashSet<String>();
			ids.add(id);
			// Re-putting an existing set is harmless; the put matters only when the set was just
			// created.
			index.put(token, ids);
		}
		// Keeps insertion order; the null-value query pages by position in this list. Adding the
		// same id twice appends it twice and counts it twice.
		pageIndex.add(id);
		++count;
		
		if (Trace.isDebugEnabled()) {
			Utils.debug(store, "Search: add: " + count + ", pageIndex: " + pageIndex);
		}
	}
	
	/** removes an object from the index */
	public void remove(String id) {
		// Scans every token's set; sets that become empty stay in the map, so index.get may later
		// return an empty set.
		for (Map.Entry<String, Set<String>> entry: index.entrySet()) {
			Set<String> value = entry.getValue();
			for (Iterator<String> it = value.iterator(); it.hasNext();) {
				String val = it.next();
				if (val.equals(id))
					it.remove();
			}
		}
		
		// Only the first occurrence of the id is removed from the paging list.
		for (Iterator<String> it = pageIndex.iterator(); it.hasNext();) {
			String val = it.next();
			if (val.equals(id)) {
				it.remove();
				break;
			}
		}
		--count;
		
		if (Trace.isDebugEnabled()) {
			Utils.debug(store, "Search: remove: count: " + count + ", pageIndex: " + pageIndex);
		}
	}
	
	public List<Map<String, Object>> query(ContainsQuery containsQuery, int start, int end) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		
		Transaction txn = store.beginTransaction();
		try {
			// A null value pages through every indexed object by position, with start and end both
			// inclusive: start=0, end=9 yields up to 10 objects. A negative start yields nothing.
			if (containsQuery.getValue() == null) { // Retrieve all data
				int pos = start;
				while (pos <= end && pos >= 0 && pos < pageIndex.size()) {
					String id = pageIndex.get(pos);
					try {
						// Objects are re-read from the store; ids no longer found are logged and
						// skipped, so a page can come back short.
						Map<String, Object> o = txn.get(new KeyQuery(store.getPrimaryKey(), id));
						result.add(o);
					} catch (ObjectNotFound e) {
						Utils.error(store, "Object with id: " + id + ", not found.");
					}
					
					pos++;
				}
			} else {
				String value = containsQuery.getValue().toLowerCase();
				Set<String> ids = index.get(value);
				if (ids != null) {
					// Start and end are inclusive positions in the set's iteration order:
					// start=10, end=20 skips 10 ids and takes up to 11.
					int nofObjects = end - start + 1;
					if (nofObjects > 0) {
						int pos = 0;
						for (String id: ids) {
							if (pos++ < start)
								continue;
							try {
								Map<String, Object> o = txn.get(new KeyQuery(store.getPrimaryKey(), id));
								result.add(o);
							} catch (ObjectNotFound e) {
								Utils.error(store, "Object with id: " + id + ", not found.");
							}
							// Ids that were not found still use up a slot.
							if (--nofObjects <= 0) 
								break;
						}
					}
				}
			}
		} finally {
			txn.close();
		}
		
		return result;
	}
	
	/**
	 * Number of add() calls minus number of remove() calls.
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Tokens of 5 characters or fewer are their own last prefix; the set drops the duplicates.
	 */
	private static Set<String> extract(Map<String, Object> o) {
		Set<String> result = getTokens(o);
		Set<String> moreTokens = new HashSet<String>();
		// for each token add its prefixes, up to MAX_PREFIX_LEN characters
		// test@test.com --> {t,te,tes,test,test@}
		for (String token: result) {
			final int MAX_PREFIX_LEN = 5;
			int max = token.length() > MAX_PREFIX_LEN ? MAX_PREFIX_LEN : token.length();
			for (int a = 0; a < max; a++) {
				moreTokens.add(token.substring(0, a + 1));
			}
		}
		
		result.addAll(moreTokens);
		
		return result;
	}
	
	private static Set<String> getTokens(Map<String, Object> kpsObject) {
		Set<String> result = new HashSet<String>();
		// Map and List values contribute no tokens.
		for (Object o: kpsObject.values()) {
			// FIXME currently some properties are ignored. ContainsQuery
			// should work with any type, which likely requires more changes elsewhere
			if (o != null && !(o instanceof Map) && !(o instanceof List)) {
				String s = o.toString().toLowerCase(); // YES, toLowerCase(). So test@TEST.com and test@test.com are happily indistinguishable
				// A value with leading whitespace also yields an empty-string token.
				String[] tokens = s.split("\\s+");
				for (String token: tokens)
					result.add(token);
			}
		}
		return result;
	}

	private Store store;
	/**
	 * Lowercased token or token prefix mapped to the ids of the objects that contain it.
	 */
	private Map<String, Set<String>> index = new HashMap<String, Set<String>>();
	private int count = 0;
	private List<String> pageIndex = new ArrayList<String>();
}

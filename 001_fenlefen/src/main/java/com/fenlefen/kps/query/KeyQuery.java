package com.fenlefen.kps.query;

import java.util.Collections;
import java.util.List;

/**
 * Key query has a list of key and values. Note that the keys and values are correctly alined 
 * with getters, however the implementation of key query may be different (eg. backed by Cassandra MultiKey index).
 */
public class KeyQuery extends Query {
	
	private final List<String> keys;
	private final List<?> values;
	
	/**
	 * The value is checked before storing: it must not be null and its class must pass
	 * Validator.validateKeyField.
	 */
	public KeyQuery(String key, Object value) {
		validateKeyType(value);
		this.keys = Collections.singletonList(key);
		this.values = Collections.singletonList(value);
	}
	
	/**
	 * Keys and values pair up by position. Only the values are validated, and both lists are kept
	 * as passed, not copied.
	 */
	public KeyQuery(List<String> keys, List<?> values) {
		for(Object v : values) {
			validateKeyType(v);
		}
		this.keys = keys;
		this.values = values;
	}
	
	/**
	 * The cache key for subsequent lookups.
	 * @return The Key.
	 */
	public String getCacheKey() {
		return "KeyQuery: keys: " + keys + ", values: " + values;
	}
	
	public String toString() {
		return getCacheKey();
	}
	
	public List<String> getKeys() {
		return keys;
	}
	
	public List<?> getValues() {
		return values;
	}
	
	/**
	 * True only when the query has exactly one key and that key equals primaryKey.
	 */
	public boolean isPrimaryKeyQuery(String primaryKey) {
		if ((primaryKey != null) && (keys.size() == 1) && keys.get(0).equals(primaryKey)) {
			return true;
		}
		else {
			return false;
		}
		
	}
}

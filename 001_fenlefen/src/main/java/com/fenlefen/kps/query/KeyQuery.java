package com.fenlefen.kps.query;

import com.fenlefen.common.Pair;

import java.util.ArrayList;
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
	 * Builds the query from name/value pairs such as those of columnA=x&columnB=y.
	 */
	public KeyQuery(List<Pair<String, String>> pairs) {
		List<String> k = new ArrayList<String>();
		List<String> v = new ArrayList<String>();
		for (Pair<String, String> pair : pairs) {
			validateKeyType(pair.right);
			k.add(pair.left);
			v.add(pair.right);
		}
		this.keys = k;
		this.values = v;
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

/*
 * Holds parallel lists of key field names and values that must all match, built from a store and
 * an id or from explicit lists, and the cache key prints both lists.
 */
package com.fenlefen.kps.query;

import com.fenlefen.kps.Store;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.List;

/*
 * Query matching a list of key fields against a list of values.
 * A single non-list id is matched against the store's primary key.
 * */
public class SimpleAndQuery extends Query {

	public SimpleAndQuery(Store store, Object id) {
		
		// A list id is paired with the store's read keys, for example [a, 7]. Any other id is
		// paired alone with the primary key. Key types are not validated here, unlike in the other
		// constructor.
		if(id instanceof List<?>){
			keys = store.getReadKey(); 
			values = (List<Object>) id;  
		}else{
			keys = Collections.singletonList(store.getPrimaryKey());
			values = Collections.singletonList(id); 
		}
		

	}

	public SimpleAndQuery(List<String> keys, List<Object> values) { 
		
		for (Object v : values){
			validateKeyType(v);
		}
		
		this.keys = keys;
		this.values = values;
	}

	private final List<String> keys;
	private final List<Object> values;

	@Override
	public String getCacheKey() {
		return "SimpleAndQuery: keys: " + keys + ", values: " + values;
	}

	public List<Object> getKeys() {
		return (List<Object>) (List<?>) keys;
	}
	
	public List<Object> getValues() {
		return values;
	}

	public boolean isSingleValue() {
		return values.size() == 1;
	}
	
	public Object getSingleValue() {
		
		// Any size other than one throws, an empty list included.
		if(values.size() == 1){
			return values.get(0);
		}else {
			throw new RuntimeException("Multiple values found. Expected single value");
		}
	}
}

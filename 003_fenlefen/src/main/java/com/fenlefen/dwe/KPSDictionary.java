/*
 * Exposes a multi-part store key as nested dictionaries. Each get descends one level until the
 * depth equals the length of the store's read key; the final get then assembles the key path and
 * fetches the value.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.Dictionary;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.trace.Trace;

import java.util.Arrays;

class KPSDictionary implements Dictionary{

	final int depth;
	final Store store;
	KPSDictionary parent;
	String key;
	
	KPSDictionary(Store store){
		this.depth = 1;
		this.store = store;
		Trace.info("new root KPS dict");
	}
	
	KPSDictionary(Store store, KPSDictionary parent, String key){
		this.parent = parent;
		this.depth = parent.depth + 1;
		this.key = key;
		this.store = store;
		Trace.info("new child(" + depth + ") KPS dict");
	}
	
	private Object lookup(String [] keys, String child){
		keys[depth - 1] = child;
		try{
			return depth == 1 ? store.get(Arrays.asList(keys)) : parent.lookup(keys, key);
		} catch (ObjectNotFound onf){
			return null;
		}
	}
	
	/**
	 * With a two-part read key, root.get(a) gives a depth-2 child. That child's get(b) fills keys
	 * as [a, b] through the parent chain and returns the stored value, or null when the key is not
	 * found.
	 */
	public Object get(String key) {
		
		int keyCount = store.getReadKey().size();
		if(keyCount == depth){
			return lookup(new String[keyCount], key);
		}
		return new KPSDictionary(store, this, key);
	}
}

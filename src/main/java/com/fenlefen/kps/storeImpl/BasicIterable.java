package com.fenlefen.kps.storeImpl;

import java.util.Iterator;
import java.util.Map;

/**
 * Hands out the one iterator it wraps, so a query result can be used in a for-each loop once.
 */
class BasicIterable implements Iterable<Map<String, Object>> {

	private final Iterator<Map<String, Object>> iterator;

	BasicIterable(Iterator<Map<String, Object>> iterator) {
		this.iterator = iterator;
	}

	@Override
	public Iterator<Map<String, Object>> iterator() {
		return iterator;
	}
}

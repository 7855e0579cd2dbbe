/*
 * Wraps an iterator of stored objects and hands out a Utils.clone copy of each, so returned maps
 * are not the stored ones; removal is refused.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Store;

import java.util.Iterator;
import java.util.Map;

class MemoryIterator implements Iterator<Map<String, Object>> {


    public MemoryIterator(Store store, Iterator<Map<String, Object>> iterator) {
        this.store = store;
        this.iterator = iterator;
    }

    public boolean hasNext() {

        return iterator.hasNext();
    }

    public Map<String, Object> next() {

        Map<String, Object> result = iterator.next();
        return Utils.clone(store, result);

    }

    public void remove() {
        throw new UnsupportedOperationException(Utils.getMsgPrefix(store) + "remove() during iteration is not supported.");
    }


    private Store store;

    private Iterator<Map<String, Object>> iterator; 

}

/*
 * Wraps an object iterator so that each map handed out by next() first passes through the
 * transaction's read processors. hasNext() is forwarded unchanged, and removal is refused.
 */
package com.fenlefen.kps.storeImpl;

import java.util.Iterator;
import java.util.Map;

class ReadProcessorIterator implements Iterator<Map<String,Object>>
{
    private Iterator<Map<String,Object>> iterator;
    private AbstractTransaction txn;
    
    public ReadProcessorIterator(AbstractTransaction txn, Iterator<Map<String,Object>> iterator)
    {
        this.txn = txn;
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Map<String,Object> next() {
        Map<String,Object> result = iterator.next();
        // The processors run on the map before the caller receives it.
        txn.applyReadProcessors(result);
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(Utils.getMsgPrefix(txn.store) + "remove() during iteration is not supported.");
    }
}

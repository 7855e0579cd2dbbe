/*
 * Turns the rows of an indexed slices query into KPS maps and skips rows that have no columns. The
 * fetching and conversion happen in hasNext, which stores the found object in the next field; next
 * only returns that field, so callers need to call hasNext before each next.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.Utils;

import java.util.Iterator;
import java.util.Map;

import me.prettyprint.cassandra.service.IndexedSlicesIterator;
import me.prettyprint.hector.api.beans.Row;
import me.prettyprint.hector.api.exceptions.HInvalidRequestException;

class QueryIterator implements Iterator<Map<String,Object>> {
    private CassandraStore store;
    private IndexedSlicesIterator it;
    /**
     * The object last found by hasNext; next returns it without moving on, so calling next without
     * hasNext gives the same object again, or null at the start.
     */
    private Map<String,Object> next;
    private KeyQuery query;

    public QueryIterator(CassandraStore store, KeyQuery query, IndexedSlicesIterator isi) {
        this.store = store;
        this.query = query;
        it = isi;
    }

    public boolean hasNext() {
        try {
            // Each call moves on to fresh rows and loops past empty ones, so a run of empty rows
            // does not end iteration early.
            while (it.hasNext()) {
                Row<String,String,String> row = it.next();
                next = store.cassandraObjectToKpsObject(row);
                if (next != null)
                    return true;

                Utils.debug(store, "Object not available with id (possibly deleted, expired or unavailable with current consistency levels): " + row.getKey());
            }

            return false;

        } catch (HInvalidRequestException e) {
            // Query field is not indexed.
            Utils.runtimeException(store, "Invalid Cassandra Query: " + query + ". Are specified columns indexed? Check KPS configuration in Policy Studio", e);
            // This is reached only if Utils.runtimeException returns normally, and iteration then
            // ends as if no rows matched.
            return false;
        }
    }

    public Map<String,Object> next() {
        return next;
    }

    /**
     * Removal is not supported because rows are only read through the query.
     */
    public void remove() {
        throw new UnsupportedOperationException("remove() operation is not supported during iteration");
    }
}

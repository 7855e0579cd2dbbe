/*
 * Presents a KPS transaction plus an optional key query as a closeable sequence of typed objects,
 * with each stored field map turned into an object by the converter as the sequence is walked.
 * Each call to iterator runs the query again. Close releases the transaction, so iteration has to
 * finish before close is called.
 */
package com.fenlefen.persistence.kps;

import com.fenlefen.common.util.Functional;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;

import java.io.Closeable;
import java.util.Iterator;
import java.util.Map;

public class KpsSearchResult<T> implements Iterable<T>, Closeable
{
    private final Transaction transaction;
    private final KeyQuery query;
    private final Class<T> storedType;
    private final Functional.Apply<Map<String, Object>, T> converter;
    
    public KpsSearchResult(Transaction transaction, KeyQuery query, Class<T> storedType, Functional.Apply<Map<String, Object>, T> converter)
    {
        this.transaction = transaction;
        this.query = query;
        this.storedType = storedType;
        this.converter = converter;
    }
    
    @Override
    public Iterator<T> iterator()
    {
        // A null query makes the transaction itself the source, so every record it yields is
        // converted.
        return Functional.map(null != query ? transaction.query(query) : transaction, converter).iterator();
    }

    @Override
    public void close()
    {
        if(null != transaction)
        {
            transaction.close();
        }
    }
}

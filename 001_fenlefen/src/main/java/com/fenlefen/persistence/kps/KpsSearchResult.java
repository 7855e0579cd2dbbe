/*
 * Converts the records of an open transaction into objects lazily and owns that transaction until
 * close. Each iterator call runs the key query again, or iterates the transaction itself when the
 * query is null. Every row is mapped through the converter. The caller must call close, because
 * that is the only place the transaction is closed.
 */
package com.fenlefen.persistence.kps;

import com.fenlefen.common.util.Functional;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;

import java.io.Closeable;
import java.util.Iterator;
import java.util.Map;

public class KpsSearchResult<T> implements Iterable<T>, Closeable {
  private final Transaction transaction;
  private final KeyQuery query;
  private final Class<T> storedType;
  private final Functional.Apply<Map<String,Object>,T> converter;
  public KpsSearchResult(Transaction transaction, KeyQuery query, Class<T> storedType, Functional.Apply<Map<String,Object>,T> converter) {
    this.transaction = transaction;
    this.query = query;
    this.storedType = storedType;
    this.converter = converter;
  }

  @Override
  public Iterator<T> iterator() {
    Iterable<Map<String,Object>> iterableFrom = (null != query) ? transaction.query(query) : transaction;
    return Functional.map(iterableFrom, converter).iterator();
  }

  @Override
  public void close() {
    if (null != transaction)
      transaction.close();
  }
}

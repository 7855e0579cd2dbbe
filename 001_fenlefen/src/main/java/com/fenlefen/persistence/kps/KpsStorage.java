/*
 * Stores and loads objects of one class in a KPS store chosen by alias. Objects are translated to
 * and from field-name maps through the inherited fieldsFromJava and fieldsFromStorage, limited by
 * the configured field annotation. Each single-record operation opens its own transaction and
 * closes it in a finally block. Lookups use a record id or secondary-key pairs, which
 * toPairOfLists splits into parallel lists for a KeyQuery. Search results instead keep their
 * transaction open for the caller to close.
 */
package com.fenlefen.persistence.kps;

import com.fenlefen.common.Pair;
import com.fenlefen.common.util.Functional;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.persistence.Storage;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KpsStorage<T> extends Storage<T> {
  private final String storeAlias;
  private final Class<? extends Annotation> fieldAnnoClass;

  public KpsStorage(Class<T> theClass) {
    this(theClass, null, KpsField.class);
  }

  /**
   * An explicit alias wins; otherwise the alias is the defstore value of the class's KpsObject
   * annotation.
   */
  protected KpsStorage(Class<T> theClass, String storeAlias, Class<? extends Annotation> fieldAnnoClass) {
    super(theClass);
    this.fieldAnnoClass = fieldAnnoClass;
    KpsObject typeAnnotation = theClass.getAnnotation(KpsObject.class);
    if (storeAlias == null) {
      this.storeAlias = typeAnnotation.defstore();
      if (this.storeAlias == null)
        throw new NullPointerException("no store specified");
    } else {
      this.storeAlias = storeAlias;
    }
  }

  /**
   * Looks the store up through the KPS singleton on every call instead of caching it.
   */
  protected Store getStore() {
    return KPS.getInstance().getStore(storeAlias);
  }

  private Transaction beginTransaction() {
    return getStore().beginTransaction();
  }

  /**
   * Fields reported as removed go into the map as explicit nulls, and the map is written with one
   * update. The record the store returns is then copied back into the object, so the object
   * reflects the stored state.
   */
  public void update(final T object) throws ObjectExists, ObjectNotFound {
    Map<String, Object> fields = new HashMap<String, Object>();
    fieldsFromJava(object, new Storage.ModifyFieldHandler() {
      @Override
      public void set(String name, Object value) {
        fields.put(name, value);
      }

      @Override
      public void remove(String name) {
        fields.put(name, null);
      }

    }, fieldAnnoClass);

    Transaction t = beginTransaction();
    try {
      fieldsFromStorage(object, t.update(fields), fieldAnnoClass);
    } finally {
     t.close();
    }
  }

  /**
   * Unlike update, removed fields are left out of the map instead of sent as null, and the write
   * is a create.
   */
  public void create(final T object) throws ObjectExists {
    Map<String, Object> fields = new HashMap<String, Object>();

    fieldsFromJava(object, new Storage.ModifyFieldHandler() {
      @Override
      public void set(String name, Object value) {
        fields.put(name, value);
      }

      @Override
      public void remove(String name) {
      }

    }, fieldAnnoClass);

    Transaction t = beginTransaction();
    try {
      fieldsFromStorage(object, t.create(fields), fieldAnnoClass);
    } finally {
      t.close();
    }
  }

  public void read(String id, T object) throws ObjectNotFound {
    Transaction transaction = beginTransaction();
    try {
      fieldsFromStorage(object, transaction.get(id), fieldAnnoClass);
    } finally {
      transaction.close();
    }
  }

  /**
   * Zero pairs give a KeyQuery over two empty lists, since only toQuery turns an empty key set
   * into no query.
   */
  @SafeVarargs
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public final void read(T object, Pair<String, ?>... secondaryKey) throws ObjectNotFound {
    Pair<List<String>,List<?>> listPair = toPairOfLists(secondaryKey);
    Transaction transaction = beginTransaction();
    try {
      fieldsFromStorage(object, 
          transaction.get(new KeyQuery((List) listPair.left, (List) listPair.right)), 
          fieldAnnoClass);
    } finally {
      transaction.close();
    }
  }

  /**
   * containsKey separates a field stored as null, which is returned, from a field the record
   * lacks, which raises ObjectNotFound after the transaction closes.
   */
  public Object readField(String id, String field) throws ObjectNotFound {
    Transaction transaction = beginTransaction();
    try {
      Map<String, Object> fields = transaction.get(id);
      if (fields.containsKey(field)) {
        return fields.get(field);
      }
    } finally {
      transaction.close();
    }
    throw new ObjectNotFound("Record does not have field: " + field);
  }

  @SafeVarargs
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public final Object readField(String field, Pair<String, ?>... secondaryKey) throws ObjectNotFound {
    Pair<List<String>, List<?>> listPair = toPairOfLists(secondaryKey);
    Transaction transaction = beginTransaction();
    try {
      Map<String,Object> fields = transaction.get(new KeyQuery((List) listPair.left, (List) listPair.right));
      if (fields.containsKey(field)) {
        return fields.get(field);
      }
    } finally {
      transaction.close();
    }
    throw new ObjectNotFound("Record does not have field: " + field);
  }

  /**
   * Reads the matching record, replaces one entry in that map and writes the whole map back, all
   * within one transaction.
   */
  @SafeVarargs
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public final void updateField(String fieldName, Object value, Pair<String, ?>... secondaryKey) throws ObjectNotFound, ObjectExists {
    Pair<List<String>,List<?>> listPair = toPairOfLists(secondaryKey);
    Transaction transaction = beginTransaction();
    try {
      Map<String,Object> fields = transaction.get(new KeyQuery((List) listPair.left, (List) listPair.right));
      fields.put(fieldName, value);
      transaction.update(fields);
    } finally {
      if (null != transaction)
        transaction.close();
    }
  }

  /**
   * Yields a fresh instance for each matching record.
   */
  public KpsSearchResult<T> search(String key, Object value) {
   return search((T) null, new Pair<String,Object>(key,value));
  }

  public KpsSearchResult<T> search(String key, Object value, T obj) {
    return search(obj, new Pair<String,Object>(key,value));
  }

  @SafeVarargs
  @SuppressWarnings("unchecked")
  public final KpsSearchResult<T> search(Pair<String, ?>... keyPairs) {
    return search((T)null, keyPairs);
  }

  /**
   * The result receives the open transaction. The finally block closes the transaction only when
   * no result was built, for example when toQuery or the constructor throws. When obj is given,
   * every row refills that same instance, so iteration returns one object repeatedly, holding the
   * latest row.
   */
  @SafeVarargs
  @SuppressWarnings("unchecked")
  private final KpsSearchResult<T> search(final T obj, Pair<String, ?>... keyPairs) {
    KpsSearchResult<T> result = null;
    Transaction transaction = beginTransaction();
    try {
      result = new KpsSearchResult<T>(
          transaction, 
          toQuery(keyPairs), 
          type,
          new Functional.Apply<Map<String,Object>,T>(){
            // Fills the given object, or a fresh instance when none was given
            public T apply(Map<String,Object> f) {
              T t = (obj == null) ? createInstance(type) : obj;
              fieldsFromStorage(t, f, fieldAnnoClass);
              return t;
            }
          }
          );
    } finally {
      if (null == result && null != transaction)
        transaction.close();
    }
    return result;
  }

  /** Whether the search found an object; the search result is closed either way. */
  private boolean found(KpsSearchResult<T> find) {
    try {
      return find.iterator().hasNext();
    } finally {
      find.close();
    }
  }

  /**
   * True when the search yields at least one record.
   */
  public boolean exists(String key, Object value) {
    return found(search(key, value));
  }

  public boolean exists(String key, Object value, T obj) {
    return found(search(key, value, obj));
  }

  @SafeVarargs
  public final boolean exists(Pair<String, ?>... keyPairs) {
    return found(search((T)null, keyPairs));
  }

  @SafeVarargs
  public final <U> boolean exists(T obj, Pair<String,U>... keyPairs) {
    return found(search(obj, keyPairs));
  }

  public <U> void delete(String key, U value) {
    delete(new Pair<String, U>(key,value));
  }

  /**
   * Deletes every record the key query matches, within one transaction.
   */
  public void delete(Pair<String, ?>... keyPairs) {
    Transaction transaction = null;
    try {
      transaction = beginTransaction();
      transaction.delete(transaction.query(toQuery(keyPairs)));
    } finally {
      transaction.close();
    }
  }

  /**
   * Null or zero pairs become a null query, which KpsSearchResult treats as iterating the whole
   * transaction.
   */
  @SafeVarargs
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private final KeyQuery toQuery(Pair<String,?>... keyPairs) {
    final KeyQuery result;
    if (null == keyPairs || 0 == keyPairs.length)
      result = null;
    else {
      Pair<List<String>, List<?>> listPair = toPairOfLists(keyPairs);
      result = new KeyQuery((List) listPair.left, (List) listPair.right);
    }
    return result;
  }

  @SafeVarargs
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private final Pair<List<String>, List<?>> toPairOfLists(Pair<String, ?>... keyPairs) {
    List<String> keys = new ArrayList<String>();
    List<Object> values = new ArrayList<Object>();
    for (Pair<String,?> pair : keyPairs) {
      keys.add(pair.left);
      values.add(pair.right);
    }
    return new Pair(keys, values);
  }

  /**
   * Deletes by record id; any exception propagates after the transaction is closed.
   */
  public void delete(String id) throws ObjectNotFound {
    Transaction tx = beginTransaction();
    try {
      tx.delete(id);
    } finally {
      tx.close();
    }
  }

  /**
   * A lone null object selects the private search with no pairs, so the query is null and every
   * record is returned.
   */
  public KpsSearchResult<T> all() {
    return search((T)null);
  }
}

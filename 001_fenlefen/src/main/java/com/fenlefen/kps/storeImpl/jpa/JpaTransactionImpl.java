/*
 * Stores objects of one store type as database rows through a JPA EntityManager. Each row holds
 * the type identity, the primary id, a fixed set of string index columns and the whole object
 * serialized to JSON. Each write begins, commits and on failure rolls back its own
 * EntityTransaction, while reads run without one and deserialize the JSON. The index map built in
 * the constructor gives every indexed property a column position. getIndexValues fills the columns
 * by those positions on writes, and dbIterator uses the same positions to build its WHERE clause,
 * so both depend on that one map.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.AbstractTransaction;
import com.fenlefen.kps.storeImpl.Keys;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class JpaTransactionImpl extends AbstractTransaction {

	/**
	 * Maps each indexed property name to its 0-based index column position. It is built once from
	 * the store's keys, and the position decides which idxN column holds that property.
	 */
	private Map<String, Integer> dbIndexMap;
	/**
	 * The same EntityManager serves every call on this object.
	 */
	protected EntityManager em;
	private Json json;

	public JpaTransactionImpl(AbstractStore store, EntityManager em) {
		super(store);
		this.em = em;
		this.json = new Json();
		dbIndexMap = getDBIndexMap();
	}

	@Override
	public void createInternal(Map<String, Object> object, int ttl) throws ObjectExists {
		em.getTransaction().begin();
		try {
			String typeId = store.getType().getIdentity();
			String objectId = store.getKeys().getPrimaryId(object).toString();
			ArrayList<String> indexValues = getIndexValues(object);
			String value = json.toJson(object);

			DbObject o = new DbObject(typeId, objectId, indexValues, value);
			// merge returns a managed instance of the new row, which persist then registers in the
			// open transaction. The ttl argument plays no part in the row.
			DbObject dbo = em.merge(o);
			em.persist(dbo);
			// TTL is not used.
			em.getTransaction().commit();
		} catch (Exception e) {
			// Rolling back before the failure is reported leaves no open transaction on the shared
			// EntityManager.
			rollbackTxn();
			Utils.runtimeException(store, "Failed to create object", e);
		}

	}

	@Override
	public void updateInternal(Map<String, Object> update) throws ObjectNotFound {
		em.getTransaction().begin();
		try {
			// Read the stored object and apply the update; null values remove the entry
			String id = store.getKeys().getPrimaryId(update).toString();
			// Throws ObjectNotFound when no row of this type has the id taken from the update map.
			DbObject dbo = getDbObject(id);
			Map<String, Object> current = json.fromJson(dbo.getValue(), store.getType());

			for (Map.Entry<String, Object> entry : update.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value != null) {
					current.put(entry.getKey(), entry.getValue());
				} else {
					current.remove(key);
				}
			}

			// Index columns are recomputed from the merged object, so a changed or removed indexed
			// property updates its column; for example, removing city at position 1 leaves entry 1
			// null.
			ArrayList<String> indexValues = getIndexValues(current);

			dbo.setIndexValues(indexValues);
			String value = json.toJson(current);
			dbo.setValue(value);
			em.merge(dbo);

			em.getTransaction().commit();
		} catch (ObjectNotFound e) {
			rollbackTxn();
			throw e;
		} catch (Exception e) {
			rollbackTxn();
			Utils.runtimeException(store, "Failed to update object", e);
		}
	}

	@Override
	public void delete(Object id) throws ObjectNotFound {
		em.getTransaction().begin();
		try {
			DbObject dbo = getDbObject(id.toString());
			// JPA remove needs a managed entity, so the row is first merged into the persistence
			// context.
			em.remove(em.merge(dbo));
			em.getTransaction().commit();
		} catch (ObjectNotFound e) {
			rollbackTxn();
			throw e;
		} catch (Exception e) {
			rollbackTxn();
			Utils.runtimeException(store, "Failed to delete object", e);
		}
	}

	@Override
	public Map<String, Object> getInternal(KeyQuery query) throws ObjectNotFound {
		// Only the first query value is used, taken as the object's primary id.
		String id = query.getValues().get(0).toString();
		DbObject dbo = getDbObject(id);
		return json.fromJson(dbo.getValue(), store.getType());
	}

	@Override
	public Iterator<Map<String, Object>> iteratorInternal() {
		// An empty key query adds no index conditions, so every object of this store type matches.
		return dbIterator(new KeyQuery(Collections.<String> emptyList(), Collections.<Object> emptyList()));
	}	

	@Override
	protected Iterator<Map<String, Object>> queryItertorInternal(KeyQuery query) {
		return dbIterator(query);
	}

	@Override
	public void close() {
		// Closing only when open makes a second close call do nothing.
		if (em.isOpen()) {
			em.close();
		}
	}
	
	/**
	 * Finds a row by type identity and primary id with the named query. Zero rows give
	 * ObjectNotFound, one row is returned, and more than one raise a RuntimeException.
	 */
	private DbObject getDbObject(String id) throws ObjectNotFound {
		Query q = em.createNamedQuery("getDbObject").setParameter("objectId", id.toString()).setParameter("typeId", store.getType().getIdentity());
		@SuppressWarnings("unchecked")
		List<DbObject> result = q.getResultList();
		if (!result.isEmpty()) {
			if (result.size() == 1) {
				return result.get(0);
			}
		} else {
			throw new ObjectNotFound("could not find object: " + id + " in store: " + store.getIdentity());
		}
		throw new RuntimeException("Expected a single object. Received " + result.size() + " objects for query: "
				+ id + ", on store: " + store.getIdentity());
	}

	/**
	 * Adds one idxN equality per query key, ANDed with the type condition; keys [city] and values
	 * [Oslo], with city at position 1, give "... AND o.idx1 = :value0". All matches are loaded and
	 * deserialized before the iterator is returned.
	 */
	private Iterator<Map<String, Object>> dbIterator(KeyQuery query) {

		StringBuilder queryString = new StringBuilder("SELECT o FROM DbObject o WHERE o.typeId = :typeId");
		List<String> queryValues = new ArrayList<>();

		for (int i = 0; i < query.getKeys().size(); i++) {
			String queryKey = query.getKeys().get(i);
			int indexColumn = getIndexColumn(queryKey);
			// Values are compared as strings because getIndexValues stores each column as the
			// property's toString.
			String queryValue = query.getValues().get(i).toString();
			queryString.append(" AND o.idx" + indexColumn + " = :value" + i);
			queryValues.add(queryValue);
		}

		Query q = em.createQuery(queryString.toString());
		// Values are bound as parameters rather than concatenated into the query
		q.setParameter("typeId", store.getType().getIdentity());
		for (int i = 0; i < queryValues.size(); i++) {
			q.setParameter("value" + i, queryValues.get(i));
		}
		@SuppressWarnings("unchecked")
		List<DbObject> dboList = q.getResultList();
		List<Map<String, Object>> oList = new ArrayList<>();

		for (DbObject dbo : dboList) {
			oList.add(json.<Map<String, Object>> fromJson(dbo.getValue(), store.getType()));
		}

		return oList.iterator();
	}

	/**
	 * Returns exactly MAX_NOF_INDEXES entries, one per column, set at the positions from
	 * dbIndexMap; with email at 0 and city at 1, {id=7, city=Oslo} gives [null, "Oslo", null,
	 * ...]. Absent or null properties stay null.
	 */
	private ArrayList<String> getIndexValues(Map<String, Object> object) {

		ArrayList<String> result = new ArrayList<String>(Validator.MAX_NOF_INDEXES);
		for (int a = 0; a < Validator.MAX_NOF_INDEXES; a++) {
			result.add(null);
		}

		for (String index : dbIndexMap.keySet()) {

			Object o = object.get(index);

			if (o != null) {
				result.set(dbIndexMap.get(index), o.toString());
			}

		}

		if (Trace.isDebugEnabled()) {
			Utils.debug(store, "getIndexValues: result: " + result);
		}

		return result;
	}

	private int getIndexColumn(String queryKey) {
		Integer result = dbIndexMap.get(queryKey);
		if (result != null) {
			return result;
		} else {
			Utils.runtimeException(
					store,
					"Configuration error: Query keys must be indexed. See table structure in Policy Studio for property: "
							+ queryKey);
		}

		return -1;
	}

	/**
	 * EntityTransaction.rollback throws IllegalStateException when no transaction is active, so
	 * this check lets every catch block call it.
	 */
	private void rollbackTxn() {
		if (em.getTransaction().isActive()) {
			em.getTransaction().rollback();
		}
	}
	
	/**
	 * Secondary key properties take the first positions unless the secondary key equals the
	 * primary key. Then come indexes that are neither the primary key nor a secondary key, and the
	 * primary key gets no column. Primary id, secondary [email] and indexes [id, email, city] give
	 * {email=0, city=1}.
	 */
	private Map<String, Integer> getDBIndexMap() {

		Keys keys = store.getKeys();
		if (!keys.hasPrimaryKey()) { 
			Utils.runtimeException(store, "Configuration error: Priamry key not defined.");
		}

		Map<String, Integer> result = new HashMap<String, Integer>();
		int count = 0;
		if (!keys.secondaryKeyEqualsPrimaryKey()) {
			for (String key : keys.getSecondaryKey()) {
				result.put(key, count);
				count++;
			}
		}

		List<String> indexes = store.getKeys().getIndexes();
		for (String index : indexes) {
			if (!index.equals(keys.getPrimaryKey()) && !keys.getSecondaryKey().contains(index)) {
				result.put(index, count);
				count++;
			}
		}
		
		// Positions at or beyond MAX_NOF_INDEXES would have no slot in the list from
		// getIndexValues.
		if (count > Validator.MAX_NOF_INDEXES) {
			Utils.runtimeException(store, "Too many indexes found. You can have up to 5 indexes. This does not incude the primary key. Secondary keys are included here. "
					+ "The DB Index map is now: " +result);
		}
		
		if (Trace.isDebugEnabled()) {
			Utils.debug(store, "The DB index map is: "+result);
		}
		
		return result;
	}

}

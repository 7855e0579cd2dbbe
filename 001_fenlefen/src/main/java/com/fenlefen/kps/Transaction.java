package com.fenlefen.kps;

import com.fenlefen.kps.query.KeyQuery;

import java.util.Map;

/*
 * Used to manipulate data in stores
 */
public interface Transaction extends Iterable<Map<String, Object>> {

	/*
	 * Creates a new object. 
	 */
	public Map<String, Object> create(Map<String, Object> object) throws ObjectExists;

	/*
	 * Creates a new object specifing additional operations.
	 * For eg., in cassandra, if the O_APPEND is specified and the object already exists and it is a map, additional entries are added.
	 */
	public Map<String, Object> create(Map<String, Object> object, int flags) throws ObjectExists;

	/*
	 * Returns an un modifiable vew of an existing object.
	 * Small note in cassandra we have a table to hold recently accessed objects
	 * and we access this table to return existing objects.
	 */
	public Map<String, Object> get(KeyQuery query) throws ObjectNotFound;
	
	/*
	 * Convenience method for get(KeyQuery)
	 */ 
	public Map<String, Object> get(Object primaryKey) throws ObjectNotFound;

	/*
	 * Updates an existing object
	 */
	public Map<String, Object> update(Map<String, Object> object) throws ObjectNotFound, ObjectExists;

	/*
	 * Delete the record with the specified primary
	 */
	public void delete(Object primaryKey) throws ObjectNotFound;

	/*
	 * Returns an un modifiable vew of an existing objects that match this query.
	 * these objects can their fields can be iterated.
	 */

	public Iterable<Map<String, Object>> query(KeyQuery query);

	/*
	 * close query, returning it to the pool.
	 * Be nice and close it once your done with it.
	 */
	public void close();

	/*
	 * Put's it in admin mode - so we don't encrypt and hash private info we fetch or update
	 */
	public void setAdminMode();
	
	/*
	 * Put's it in secure mode - so we do encrypt and hash private info we fetch or update
	 */
	public void setSecureMode();
	
	/*
	 * Delete the objects from a Store
	 */
	public void delete(Iterable<Map<String, Object>> i);
}

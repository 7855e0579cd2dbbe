package com.fenlefen.kps;

import com.fenlefen.kps.query.Query;

import java.util.List;
import java.util.Map;

/**
 * A transaction on a store. 
 *
 */
public interface Transaction {

    /**
     * Creates an object.
     *
     * @param entry Object to add
     * @throws ObjectExists Object already exists and cannot be replaced.
     */
    void create(Map<String, Object> entry) throws ObjectExists;

    /**
     * Gets an object from the store.
     *
     * @param id Object's primary key.
     * @return Return the object, otherwise throws an <code>ObjectNotFound</code> exception
     * @throws ObjectNotFound Exception thrown when an object cannot be retrieved.
     */
    Map<String,Object> get(Object id) throws ObjectNotFound;
    
    /**
     * List the objects in the KPS.
     *
     * @param query The query to execute on objects in the persistent store.
     * @param start the start index of the result set. Starts at 0.
     * @param end the end index of the result set. Inclusive. 
     * @return the list of objects retrieved
     */
    List <Map<String,Object>> query(Query query, int start, int end);

    /**
     * Replaces an entry.
     *
     * @param entry to add
     * @throws ObjectNotFound The object could not be found in the store.
     */
    void update(Map<String, Object> entry) throws ObjectNotFound;

    /**
     * Deletes an object in the store.
     *
     * @param id The primary key of the object to delete.
     * @throws ObjectNotFound Exception thrown when an object cannot be retrieved.
     */
    void delete(Object id) throws ObjectNotFound;
    
    /**
     * The count of the number of rows in the KPS
     */
    public int getCount();

    /**
     * Commit this transaction
     */
    void commit();

    /**
     * Rollback this transaction
     */
    void rollback();
}

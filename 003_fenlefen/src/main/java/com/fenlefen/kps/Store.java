package com.fenlefen.kps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a realized storage (KPS) for a Type
 */
public interface Store {

  /**
   * Initializes the store.
   *
   * @param identity This store's identity
   * @param description This store's description
   * @param type  Type to be stored
   * @param config Config specific to this store
   * @param context Context of the store
   */
    void init(String identity, String description, Type type, Map<String, Object> config, Map<String, Object> context);

    /**
     * Gets the type associated with the entries stored here
     *
     * @return The type associated with the entries stored here
     */
    Type getType();

    /**
     * Gets the implementation id for this store. This is the identifier used
     * to lookup the implementation for this store.
     */
    String getImplId();

    /**
     * Gets the configuration parameters
     *
     * @return the configuration parameters
     */
    Map<String, Object> getConfig();
    
    /**
     * Gets the context parameters
     *
     * @return the context parameters
     */
    Map<String, Object> getContext();

    /**
     * Gets the identity of this store.
     *
     * @return the identity of this store
     */
    String getIdentity();

    /**
     * Gets the description of this store
     *
     * @return the description of this store
     */
    String getDescription();

    /**
     * Disconnects from the persistence support.
     */
    void disconnect();

    /**
     * Create a transaction to begin working with the store.
     *
     * @return the Transaction created
     */
    public Transaction beginTransaction();

    /**
     * Gets an object from the store.
     *
     * @param id Object's primary key.
     * @return the object
     * @throws ObjectNotFound the object could not be retrieved
     */
    Map<String, Object> get(Object id) throws ObjectNotFound;
    
    /**
     * Returns the primary key for this store.
     * 
     * @return primary key for this store
     */
    String getPrimaryKey();
    
    /**
     * Returns the read key for this store.
     * 
     * @return the read key for this store 
     */
    List<String> getReadKey();
    
    /**
     * Returns the secure properties for this store
     * 
     * @return set of secure properties in the store
     */
    Set<String> getSecureProperties();
}

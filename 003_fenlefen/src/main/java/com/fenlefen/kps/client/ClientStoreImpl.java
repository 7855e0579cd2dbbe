/*
 * Client-side Store that holds only descriptive data: the implementation id from the constructor,
 * and the identity, description, type and config from init. Every data-access method and
 * disconnect throw UnsupportedOperationException. This covers transactions, get, the keys, the
 * context and the secure properties. ClientEnvironment.createStore builds instances and calls init
 * straight away.
 */
package com.fenlefen.kps.client;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client store 
 */

public class ClientStoreImpl implements Store
{    
    private String implId;
    /**
     * Holds the caller's map itself, not a copy, so the caller's later changes show through
     * getConfig.
     */
    private Map<String, Object> config;
    private String description;
    private String identity;
    private Type type;

    /**
     * Only the implementation id is set here. The other fields stay null until init runs.
     */
    public ClientStoreImpl(String storeImplId) {
        this.implId = storeImplId;
    }

    /**
     * Gets the implementation id for this store. This is the identifier used
     * to lookup the implementation for this store.
     */
    @Override
    public String getImplId() {
        return this.implId;
    }

    /**
     * Initializes the store; the context is ignored on the client.
     */
    @Override
    public void init(String identity, String description, Type type, Map<String, Object> config, Map<String, Object> context) {
        this.identity = identity;
        this.description = description;
        this.type = type;
        this.config = config;
    }

    @Override
    public Transaction beginTransaction() 
    {
        throw new UnsupportedOperationException("Not supported on client.");
    }

    /**
     * Disconnect also throws, so cleanup code such as the finally block in Admin.reEncrypt fails
     * on a client store.
     */
    @Override
    public void disconnect() 
    {
        throw new UnsupportedOperationException("Not supported on client.");

    }

    @Override
    public Map<String, Object> get(Object id) throws ObjectNotFound 
    {
        throw new UnsupportedOperationException("Not supported on client.");
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public String getIdentity() {
        return identity;
    }
    
    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getPrimaryKey() 
    {
        throw new UnsupportedOperationException("Not supported on client.");
    }

    @Override
    public List<String> getReadKey() 
    {
        throw new UnsupportedOperationException("Not supported on client.");

    }

    /**
     * No context is kept, consistent with the null context that ClientEnvironment.createStore
     * passes to init.
     */
    @Override
    public Map<String, Object> getContext() 
    {
        throw new UnsupportedOperationException("Not supported on client.");
    }

    @Override
    public Set<String> getSecureProperties()
    {
        throw new UnsupportedOperationException("Not supported on client.");

    }
}

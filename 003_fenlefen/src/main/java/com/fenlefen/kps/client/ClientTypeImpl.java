/*
 * Package-private Type for the client, built by ClientEnvironment.createType. It stores an
 * identity, description and property map, and validate accepts every entry without any checks.
 */
package com.fenlefen.kps.client;

import com.fenlefen.kps.BadId;
import com.fenlefen.kps.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of type for client env.
 */
class ClientTypeImpl implements Type 
{
    private String identity;
    private String description;
    private Map<String, Object> properties;

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void validate(Map<String, Object> entry) {
    }

    public ClientTypeImpl(String identity, String description, Map<String, Object> properties) {
        this.identity = identity;
        this.description = description;
        // Copies the map, so the caller's later changes don't reach this type. A null map throws
        // NullPointerException here.
        this.properties = new HashMap<>(properties);
    }

    void setIdentity(String identity) {
        this.identity = identity;
    }

    void setProperties(Map<String, Object> properties) throws BadId {
        // Unlike the constructor, this keeps the given map itself without copying it.
        this.properties = properties;
    }
}

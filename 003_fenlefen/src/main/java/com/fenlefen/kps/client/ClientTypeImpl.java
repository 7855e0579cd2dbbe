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
    /**
     * The field is named identify; it backs getIdentity.
     */
    private String identify;
    private String description;
    private Map<String, Object> properties;

    @Override
    public String getIdentity() {
        return identify;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String str) {
        description = str;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void validate(Map<String, Object> entry) {
    }

    public ClientTypeImpl(String identity, String description, Map<String, Object> properties) {
        this.identify = identity;
        this.description = description;
        // The properties are copied here, so a null map throws NullPointerException. setProperties
        // keeps the given map as-is.
        this.properties = new HashMap<>(properties);
    }

    void setIdentity(String identity) {
        this.identify = identity;
    }

    void setProperties(Map<String, Object> properties) throws BadId {
        this.properties = properties;
    }
}

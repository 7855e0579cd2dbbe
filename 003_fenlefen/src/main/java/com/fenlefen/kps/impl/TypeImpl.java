/*
 * A named KPS type holding an identity, a description and a map from property name to type string.
 * For each property it keeps a parsed PropertyImpl, which validate uses to check a map of values.
 * Instances are built inside the package: the two-argument constructor validates the identity, and
 * setProperties then validates the names and parses the type strings.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.kps.BadId;
import com.fenlefen.kps.Type;

import java.util.HashMap;
import java.util.Map;

public class TypeImpl implements Type {
    private String identity;
    private String description;
    private Map<String, Object> properties;
    /**
     * Null until setProperties runs, so validate requires that call first.
     */
    private Map<String, PropertyImpl> propertyImpls;

    public String toString() {
        return "com.fenlefen.kps.impl.TypeImpl: " +
            "identity: " + identity +
            ", description: " + description +
            ", properties: " + properties;
    }

    public String getIdentity() {
        return identity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, PropertyImpl> getPropertiesImpls() {
        return propertyImpls;
    }

    public void validate(Map<String, Object> values) {
        // Every supplied key must be a declared property, but declared properties missing from
        // values are not required. An empty map passes.
        for (Map.Entry<String, Object> p : values.entrySet()) {
            String key = p.getKey();
            Object value = p.getValue();
            PropertyImpl pImpl = propertyImpls.get(key);
            if (pImpl != null) {
                pImpl.validate(value);
            } else {
                throw new IllegalArgumentException("Unknown property: " + key + " for type: " + identity);
            }
        }
    }

    TypeImpl() {
    }

    TypeImpl(String identity, String description) throws BadId {
        Utils.validateId(identity);
        this.identity = identity;
        this.description = description;
        this.properties = new HashMap<String, Object>();
    }

    void setIdentity(String identity) {
        this.identity = identity;
    }

    void setProperties(Map<String, Object> properties) throws BadId {
        // All names are checked before assignment. Type strings are parsed afterwards, so a bad
        // one throws after properties has already been replaced.
        for (String id: properties.keySet()) {
            Utils.validateId(id);
        }

        // The caller's map is kept by reference, so later changes to it show up in getProperties.
        this.properties = properties;
        propertyImpls = new HashMap<String, PropertyImpl>();
        for (Map.Entry<String, Object> p : properties.entrySet()) {
            // Each value must be a String type string, which PropertyImpl parses immediately.
            propertyImpls.put(p.getKey(), new PropertyImpl((String)p.getValue()));
        }
    }
}

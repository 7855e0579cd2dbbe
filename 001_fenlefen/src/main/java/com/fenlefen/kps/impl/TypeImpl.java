/*
 * Holds a type's identity, description and property map, where each property id maps to a type
 * string. setProperties also builds a parallel map of PropertyImpl objects from those strings.
 * validate and Json's conversion methods depend on that parsed map, so setProperties must run
 * before either is used. The public constructor checks the identity but leaves the parsed map
 * null.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.kps.BadId;
import com.fenlefen.kps.Type;

import java.util.HashMap;
import java.util.Map;

public class TypeImpl implements Type {
    private String identity;
    private String description;
    /**
     * Values must be Strings, because setProperties casts each one when building propertyImpls.
     */
    private Map<String, Object> properties;
    /**
     * Keyed by the same ids as properties.
     */
    private Map<String, PropertyImpl> propertyImpls;
    
    @Override
    public String toString() {
    	return "com.fenlefen.kps.impl.TypeImpl: identity: " + identity + ", description: " + description + ", properties: " + properties;
    }
    

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String s) {
        this.description = s;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }
    
    public Map<String, PropertyImpl> getPropertiesImpls() {
    	return propertyImpls;
    }

    @Override
    public void validate(Map<String, Object> o) {
        // Null values are skipped, and properties missing from o are not required. An id the type
        // does not define throws, and the first failing entry stops the loop.
        for (Map.Entry<String, Object> p : o.entrySet()) {
            String key = p.getKey();
            Object value = p.getValue();
            if (value != null) {
		            PropertyImpl pImpl = propertyImpls.get(key);
		            if (pImpl != null) {
		            	pImpl.validate(value); 
		            } else {
		                throw new IllegalArgumentException("Unknown property: " + key + " for type: " + identity);
		            }
            }
        }
    }

    /**
     * Leaves every field null; the package-private setIdentity can fill the identity in later
     * without validation.
     */
    TypeImpl() {}
    
    public TypeImpl(String identity, String description) throws BadId {
        // The id is checked before any field is set, so a BadId leaves nothing assigned.
        Validator.validateTypeId(identity);
        this.identity = identity;
        this.description = description;
        this.properties = new HashMap<String, Object>();
    }

     void setIdentity(String identity) {
        this.identity = identity;
    }
    
    public void setProperties(Map<String, Object> properties) throws BadId {
        // Every id is checked before any field changes, so a BadId keeps the earlier maps.
        for (String id : properties.keySet()) {
            Validator.validatePropertyId(id);
        }
        // The caller's map is kept by reference, not copied.
        this.properties = properties;
        propertyImpls = new HashMap<String, PropertyImpl>();
        for(Map.Entry<String, Object> p : properties.entrySet()) {
        	propertyImpls.put(p.getKey(), new PropertyImpl((String)p.getValue()));
        }
    }
}

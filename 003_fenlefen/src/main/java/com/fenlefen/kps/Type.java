package com.fenlefen.kps;

import java.util.Map;

/**
 * Represents a type in the environment model.
 */
public interface Type {

    /**
     * Gets the identity of this type.
     *
     * @return the identity of this type
     */
    String getIdentity();

    /**
     * Gets the description of this type
     *
     * @return the description of this type
     */
    String getDescription();


    /**
     * Sets the description on this type
     *
     * @param description New description associated with this type
     */
    void setDescription(String description);

    /**
     * Gets the properties associated with this type
     *
     * @return the properties associated with this type
     */
    Map<String, Object> getProperties();

    /**
     * Validates if the entry follows the type specification.
     *
     * @param entry Entry to validate against
     */
    void validate(Map<String, Object> entry);
}

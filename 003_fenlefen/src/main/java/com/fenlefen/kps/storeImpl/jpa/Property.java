/*
 * JPA entity for one row of kps_property: one named property of one object of one type, identified
 * by the composite key (typeId, objectId, name) that PropertyId mirrors. A value of up to 512
 * characters goes in the value column, and a longer one goes in the LOB column largeValue. Exactly
 * one of the two is set after setValue, and getValue reads back whichever holds it.
 */
package com.fenlefen.kps.storeImpl.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@IdClass(PropertyId.class)
@Table(name="kps_property")
public class Property implements Serializable {

    private static final long serialVersionUID = 1L;
    
    @Id      
    @Column(length = 50, nullable = false, unique = false)    
    private String typeId;
    
    @Id    
    @Column(length = 50, nullable = false, unique = false) 
    private String objectId;
    
    @Id
    @Column(length = 255, nullable = false, unique = false) 
    private String name;
    
    private static final int MAX_VALUE_LENGTH = 512;
    @Column(length = MAX_VALUE_LENGTH, nullable = true, unique = false)    
    private String value;

    // set when value > 512 chars
    @Lob
    protected String largeValue;

    /**
     * No-argument constructor for JPA to create instances when loading rows.
     */
    protected Property() {
    }

    Property(String typeId, String objectId, String name, String value) {
        setTypeId(typeId);
        setObjectId(objectId);
        setName(name);
        setValue(value);
    }

    String getObjectId() {
        return objectId;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    String getTypeId() {
        return typeId;
    }

    void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getValue() {
        // Prefers value and falls back to largeValue; null only when neither is set.
        if (value != null) {
            return value;
        } else if (largeValue != null) {
            return largeValue;
        } else {
            return null;
        }
    }

    void setValue(String value) {
        // Exactly 512 characters stay in value and 513 go to largeValue; the other field is
        // cleared each time, and a null argument throws on length().
        if (value.length() > MAX_VALUE_LENGTH) {
            this.value = null;
            this.largeValue = value;
        } else {
            this.value = value;
            this.largeValue = null;
        }
    }

}

/*
 * Describes one input parameter of a REST API method: its location, name, description and data
 * type, whether it is required or may repeat, and the PK of its stored entity. All fields are
 * public and mutable, and each constructor fills only a subset of them.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

public class RESTAPIMethodParameter {
	
    /**
     * Allowed dataType strings. dataType is a plain string, so nothing here enforces that it is
     * one of these.
     */
    public static final String DATA_TYPE_BYTE = "byte";
    public static final String DATA_TYPE_INT = "integer";
    public static final String DATA_TYPE_LONG = "long";
    public static final String DATA_TYPE_FLOAT = "float";
    public static final String DATA_TYPE_DOUBLE = "double";
    public static final String DATA_TYPE_STRING = "string";

    public ESPK pk = EntityStore.ES_NULL_PK;	// PK of parameter
	/**
	 * Holds the same strings as RESTAPI's PARAM_TYPE constants.
	 */
	public String paramType;	// Type (where located): query, body, header, path, form
    public String name;	// Name
    public String description;	// Description
    public String dataType;	// Data type: string, byte, integer, long, etc
    public boolean required;	// Mandatory
    public Object allowableValues;
    public boolean allowMultiple;
    
    public RESTAPIMethodParameter() {
    }

    public RESTAPIMethodParameter(String name, String description, String paramType, String dataType, boolean required, boolean allowMultiple) {
    	this.name = name;
    	this.description = description;
    	this.paramType = paramType;
    	this.dataType = dataType;
    	this.required = required;
    	this.allowMultiple = allowMultiple;
    }

    public RESTAPIMethodParameter(ESPK pk, String name, String description, String paramType, String dataType, boolean required, boolean allowMultiple) {
    	this.pk = pk;
    	this.name = name;
    	this.description = description;
    	this.paramType = paramType;
    	this.dataType = dataType;
    	this.required = required;
    	this.allowMultiple = allowMultiple;
    }

    /**
     * Sets only pk; name, the type strings and allowableValues stay null, and both flags stay
     * false.
     */
    public RESTAPIMethodParameter(ESPK pk) {
    	this.pk = pk;
    }

}

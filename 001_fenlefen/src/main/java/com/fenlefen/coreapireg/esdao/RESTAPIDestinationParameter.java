/*
 * Describes one value passed to an API's destination: a source name, a destination value
 * expression, its location type, data type and whether it is required. The constructors chain down
 * to the six-argument one, defaulting pk to the null PK, dataType to "string" and required to
 * false.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

/*
 *
 * Class to represent a parameter passed on to the destination of a rest api
 *
 */

public class RESTAPIDestinationParameter {
    
	public ESPK pk;
	public String name;	// the source parameter
	public String value;	// the destination value
    public String type;
    public String dataType;
    public boolean required;

	public RESTAPIDestinationParameter(String name, String type) {
		// Builds the value as a params placeholder; for example, name "id" and type "query" give
		// "${params.query.id}".
		this(name,"${params." + type + "." +name+"}",type);
	}

	public RESTAPIDestinationParameter(String name, String value, String type) {
		this(EntityStore.ES_NULL_PK, name, value, type);
	}

	public RESTAPIDestinationParameter(ESPK pk, String name, String value, String type) {
		this(pk, name, value, type, "string", false);
	}

	public RESTAPIDestinationParameter(String name, String value, String type, String dataType,
			boolean required) {
		this(EntityStore.ES_NULL_PK, name, value, type, dataType, required);
	}

	public RESTAPIDestinationParameter(ESPK pk, String name, String value, String type, String dataType,
			boolean required) {
		this.pk = pk;
		this.name = name;
		this.value = value;
		this.type = type;
		this.dataType = dataType;
		this.required = required;
	}
	
	/**
	 * Returns a bracketed listing of all six fields rather than a prose description.
	 */
	public String getDescription() {
		return "RESTAPIDestinationParameter [pk=" + pk + ", name=" + name + ", value=" + value + ", type="
				+ type + ", dataType=" + dataType + ", required=" + required + "]";
	}
	
}

/*
 * Holds one parameter that is passed to a backend service: its name, value, kind, data type and
 * whether it is required. The shorter constructors fill in defaults and hand off to the full one.
 * The shortest one builds the value as a selector that reads the parameter from the incoming
 * request's parameters.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

public class RESTAPIDestinationParameter {
  public ESPK pk;
  public String name;
  public String value;
  public String type;
  public String dataType;
  public boolean required;

  public RESTAPIDestinationParameter(String name, String type) {
    // If no value has been provided, we generate one which will fetch the value out of the parameters
    this(name, generateDefaultValue(name, type), type);
  }

  /**
   * Gives a parameter that has no stored entity the ES_NULL_PK key.
   */
  public RESTAPIDestinationParameter(String name, String value, String type) {
    this(EntityStore.ES_NULL_PK, name, value, type);
  }

  /**
   * Sets the data type to "string" and required to false.
   */
  public RESTAPIDestinationParameter(ESPK pk, String name, String value, String type) {
    this (pk, name, value, type, "string", false);
  }

  public RESTAPIDestinationParameter(String name, String value, String type, 
      String dataType, boolean required) {
    this(EntityStore.ES_NULL_PK, name, value, type, dataType, required);
  }

  public RESTAPIDestinationParameter(ESPK pk, String name, String value, String type, 
      String dataType, boolean required) {
    this.pk = pk;
    this.name = name;
    this.value = value;
    this.type = type;
    this.dataType = dataType;
    this.required = required;
  }

  /**
   * For example, name "id" and type "query" give "${params.query['id']}".
   */
  public static String generateDefaultValue(String name, String type) {
    return "${params."+type+"['"+name+"']}";
  }

  public String getDescription() {
    return "RESTAPIDestinationParameter [pk=" + pk + ", name=" + name + ", value=" + value + ", type=" + type
        + ", dataType=" + dataType + ", required=" + required + "]";
  }

}

package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

/**
 * Plain holder of one input parameter of a method, with public mutable fields. The DATA_TYPE
 * constants are the lower-case names that convert compares against.
 */
public class RESTAPIMethodParameter {

  public static final String DATA_TYPE_BYTE = "byte";
  public static final String DATA_TYPE_INTEGER = "integer";
  public static final String DATA_TYPE_INT = "int";
  public static final String DATA_TYPE_LONG = "long";
  public static final String DATA_TYPE_FLOAT = "float";
  public static final String DATA_TYPE_DOUBLE = "double";
  public static final String DATA_TYPE_STRING = "string";
  public static final String DATA_TYPE_FILE = "file";
  
  public static final String FORMAT_INT64 = "int64";
	
  /**
   * Only the constructors that take a pk replace this default.
   */
  public ESPK pk = EntityStore.ES_NULL_PK;

  public String paramType; //One of: query, header, path, body, form
  public String name; //The name of the incoming parameter, e.g. 'size'
  public String description; //A description string that can be entered using the UI, or from a swagger file.
  public String dataType; //One of: [string,float,double,byte,boolean,integer,long,double,date,dateTime,password]
  public boolean required; //whether this parameter is required in the request
  public Object allowableValues; //An object describing the possible values for this parameter.
  public boolean allowMultiple; //true if this parameter can be specified multiple times.

  public RESTAPIMethodParameter() {
    
  }

  /**
   * Leaves pk at ES_NULL_PK and allowableValues null.
   */
  public RESTAPIMethodParameter(String name, String description, String paramType, String dataType, boolean required, boolean allowMultiple) {
    this.name = name;
    this.description = description;
    this.paramType = paramType;
    this.dataType = dataType;
    this.required = required;
    this.allowMultiple = allowMultiple;
  }

  public RESTAPIMethodParameter(ESPK pk, String name, String description, String paramType, String dataType,
      boolean required, boolean allowMultiple) {
    this.pk = pk;
    this.name = name;
    this.description = description;
    this.paramType = paramType;
    this.dataType = dataType;
    this.required = required;
    this.allowMultiple = allowMultiple;
  }

  // An integer with int64 format is treated as a long; any other type is returned unchanged
  public static String convert(String type, String format) {
    if ((DATA_TYPE_INTEGER.equals(type) || DATA_TYPE_INT.equals(type)) && FORMAT_INT64.equals(format)) {
      return DATA_TYPE_LONG;
    }
    return type;
  }

  public RESTAPIMethodParameter(ESPK pk) {
    this.pk = pk;
  }
}

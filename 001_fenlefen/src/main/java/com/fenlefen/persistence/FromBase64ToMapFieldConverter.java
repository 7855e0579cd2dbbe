package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class FromBase64ToMapFieldConverter<Container, Type> implements FieldConverter<Container, String, Map<String, Type>> {
  private final TypeReference<?> typeRef;

  public FromBase64ToMapFieldConverter(TypeReference<?> typeRef) {
    this.typeRef = typeRef;
  }
  
  public Map<String, Type> convert(Container container, String field) {
    // Null or empty input yields a new empty map. This matches MapToBase64FieldConverter, which
    // stores an empty map as an empty string.
    if(field == null || field.length() == 0)
      return new HashMap<String, Type>();
    
    byte[] bytes = Base64.decode(field);
    ObjectMapper oMapper = new ObjectMapper();
    try {
      // Element types come from typeRef. The cast is unchecked, so a mismatched typeRef only fails
      // where entries are used.
      return (Map<String, Type>)oMapper.readValue(bytes, typeRef);
    } catch(IOException e) {
      // JSON read from KPS should be well-formed. If a definition is
      // broken, log an error and return an empty map instead of failing.
      Trace.error("Failed to decode JSON schema definition of models from KPS", e);
      Trace.debug("JSON: " + field);
      return new HashMap<String, Type>();
    }
  }
}

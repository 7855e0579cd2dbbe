package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class FromBase64ToListFieldConverter<Container, Type> implements FieldConverter<Container, String, List<Type>> {
  private final TypeReference<?> typeRef;

  public FromBase64ToListFieldConverter(TypeReference<?> typeRef) {
    this.typeRef = typeRef;
  }
  
  public List<Type> convert(Container container, String field) {
    // Null or empty input yields a new empty list. This matches ListToBase64FieldConverter, which
    // writes an empty list as an empty string.
    if(field == null || field.length() == 0)
      return new ArrayList<Type>();
    
    byte[] bytes = Base64.decode(field);
    ObjectMapper oMapper = new ObjectMapper();
    try {
      // typeRef decides the element type Jackson builds. The cast is unchecked.
      return (List<Type>)oMapper.readValue(bytes, typeRef);
    } catch(IOException e) {
      // JSON read from KPS should be well-formed. If a definition is
      // broken, log an error and return an empty list instead of failing.
      Trace.error("Failed to decode JSON schema definition of models from KPS", e);
      Trace.debug("JSON: " + field);
      return new ArrayList<Type>();
    }
  }
}

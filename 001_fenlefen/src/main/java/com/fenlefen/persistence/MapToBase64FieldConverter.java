package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MapToBase64FieldConverter<Container, Type> implements FieldConverter<Container, Map<String, Type>, String> {
  @SuppressWarnings("unchecked")
  public String convert(Container container, Map<String, Type> field) {
    // Null and empty maps both store as an empty string, which FromBase64ToMapFieldConverter reads
    // back as an empty map.
    if(field == null || field.size() == 0)
      return "";
    
    ObjectMapper oMapper = new ObjectMapper();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    
    try {
      oMapper.writeValue(os, field);
      // The JSON bytes are Base64-encoded so the value is held as one string.
      return new String(Base64.encode(os.toByteArray()));
    } catch (IOException e) {
      // This situation should never be encountered. IOException is raised
      // when we encounter an error during the JSON serialization process,
      // which should never happen since we know what we are serializing
      // and that we can serialize it fine. But if we do encounter an error,
      // we just better ignore it (note that it is logged anyway).
      Trace.error("Failed to decode JSON schema definition of models from KPS", e);
      return "";
    }
  }
}

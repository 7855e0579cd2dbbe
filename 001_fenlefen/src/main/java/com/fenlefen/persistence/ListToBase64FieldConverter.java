package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class ListToBase64FieldConverter<Container, Type> implements FieldConverter<Container, List<Type>, String> {
  public String convert(Container container, List<Type> model) {
    // Null and empty lists both store as an empty string, which FromBase64ToListFieldConverter
    // reads back as an empty list.
    if(model == null || model.size() == 0)
      return "";
    
    ObjectMapper oMapper = new ObjectMapper();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    
    try {
      oMapper.writeValue(os, model);
      // The value is JSON, then Base64, matching what FromBase64ToListFieldConverter decodes.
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

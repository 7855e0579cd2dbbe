/*
 * Encodes a byte-array field as Base64 text for storage and ignores the container argument.
 */
package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;

public class BlobToBase64Converter<Container> implements FieldConverter<Container, byte[], String> {
  public String convert(Container container, byte[] field) {
    return new String(Base64.encode(field));
  }
}

/*
 * Decodes a stored Base64 string field into raw bytes and ignores the container argument.
 */
package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;

public class Base64ToBlobConverter<Container> implements FieldConverter<Container, String, byte[]> {
  public byte[] convert(Container container, String field) {
    return Base64.decode(field);
  }
}

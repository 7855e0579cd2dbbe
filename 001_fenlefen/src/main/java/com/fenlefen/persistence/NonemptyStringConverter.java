/*
 * Turns an empty string into null and returns any other value, including null, unchanged.
 */
package com.fenlefen.persistence;

public class NonemptyStringConverter<Container> implements FieldConverter<Container, Object, Object> {
  public Object convert(Object container, Object field) {
    return (field instanceof String && (((String)field).equals(""))) ? null : field;
  }
}

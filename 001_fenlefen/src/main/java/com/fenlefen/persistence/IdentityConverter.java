/*
 * Passes the field through unchanged, only casting it to the target type.
 */
package com.fenlefen.persistence;

public class IdentityConverter<Container, From, To> implements FieldConverter<Container, From, To> {
  @SuppressWarnings("unchecked")
  public To convert(Container container, From field) {
    return (To)field;
  }
}

package com.fenlefen.persistence;

/**
 * Interface that allows you to convert a field from its storage
 * representation to its Java representation and back again.
 */
public interface FieldConverter<Container, From, To> {
  /**
   * Perform a field conversion.
   * @param container The object that contains the field for which
   * the conversion is being performed.
   * @param value The field value as it is represented in the
   * source data.
   * @return The converted field value.
   */
  public To convert(Container container, From value);
}

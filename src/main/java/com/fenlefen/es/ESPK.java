package com.fenlefen.es;

/**
 * The primary key of an entity. Keys compare by value and print in the form that
 * {@link EntityStore#decodePK(String)} reads back.
 */
public interface ESPK {
}

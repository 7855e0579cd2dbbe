package com.fenlefen.el;

/**
 * Converts selector results to a type that the expression language does not know.
 */
public interface SelectorCoercion<T> {

    T convert(Object o, Class<T> type);

    boolean canConvertFrom(Class<?> type);
}

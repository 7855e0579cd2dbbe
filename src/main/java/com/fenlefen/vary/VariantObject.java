/*
 * Keeps field values by name in the order they were first set; get, put and toString all lock the
 * object, so fields can be read and written from several threads.
 */
package com.fenlefen.vary;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A variant record: the values of the fields of its type.
 */
public class VariantObject {

    private final VariantType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public VariantObject(VariantType type) {
        this.type = type;
    }

    public VariantType getType() {
        return type;
    }

    synchronized Object get(String field) {
        return values.get(field);
    }

    synchronized void put(String field, Object value) {
        values.put(field, value);
    }

    /**
     * Prints the type's name followed by the map, for example Event{host=a, count=3}.
     */
    public synchronized String toString() {
        return type + values.toString();
    }
}

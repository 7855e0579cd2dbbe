/*
 * Reads and writes one named entry of a VariantObject as text; get turns any stored value into
 * text through toString, and a missing entry reads as null.
 */
package com.fenlefen.vary;

/**
 * A text field of a variant type.
 */
public class StringField {

    private final String name;

    public StringField(VariantType type, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void set(VariantObject o, String value) {
        o.put(name, value);
    }

    public String get(VariantObject o) {
        Object v = o.get(name);
        return v == null ? null : v.toString();
    }
}

package com.fenlefen.es;

/**
 * One value of a field: either text (plain fields) or a key (reference fields).
 */
public class Value {
    private final String data;
    private final ESPK ref;

    public Value(String data) {
        this.data = data;
        this.ref = null;
    }

    public Value(ESPK ref) {
        this.data = null;
        this.ref = ref;
    }

    public String getData() {
        return data;
    }

    public ESPK getRef() {
        return ref;
    }

    /**
     * A value holds something unless it is empty text or no key.
     */
    public boolean hasValue() {
        return data != null || ref != null;
    }

    public String toString() {
        return ref != null ? ref.toString() : data;
    }
}

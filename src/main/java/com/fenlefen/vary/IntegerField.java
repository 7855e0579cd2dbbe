package com.fenlefen.vary;

/**
 * A whole-number field of a variant type; unset reads as 0.
 */
public class IntegerField {

    private final String name;

    public IntegerField(VariantType type, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void set(VariantObject o, long value) {
        o.put(name, value);
    }

    public long get(VariantObject o) {
        Object v = o.get(name);
        return v == null ? 0 : ((Long) v).longValue();
    }
}

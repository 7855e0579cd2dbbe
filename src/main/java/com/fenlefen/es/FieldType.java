package com.fenlefen.es;

/**
 * The declared type of a field: a plain type name ("string", "integer", "boolean", "long",
 * "encrypted", "binary", "utctime") or a reference to an entity type, written "@Type" for a
 * reference and "^Type" for a soft reference (resolved by the store when read).
 */
public class FieldType {
    private final String type;
    private final String cardinality;
    private final Value[] defaults;

    public FieldType(String type, String cardinality, Value[] defaults) {
        this.type = type;
        this.cardinality = cardinality == null ? "1" : cardinality;
        this.defaults = defaults == null ? new Value[0] : defaults;
    }

    /**
     * The type name; for a reference the name of the entity type referred to.
     */
    public String getType() {
        return isRefType() ? type.substring(1) : type;
    }

    /**
     * The entity type a reference field refers to; null for other fields.
     */
    public String getRefType() {
        return isRefType() ? type.substring(1) : null;
    }

    public boolean isRefType() {
        return type.startsWith("@") || type.startsWith("^");
    }

    public boolean isSoftRefType() {
        return type.startsWith("^");
    }

    /**
     * "1" exactly one value, "?" at most one, "*" any number, "+" at least one.
     */
    public String getCardinality() {
        return cardinality;
    }

    public boolean isMultiValued() {
        return cardinality.equals("*") || cardinality.equals("+");
    }

    public Value[] getDefaults() {
        return defaults.clone();
    }

    public String getDeclaredType() {
        return type;
    }
}

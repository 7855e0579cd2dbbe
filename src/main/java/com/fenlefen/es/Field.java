package com.fenlefen.es;

/**
 * A named, typed field of an entity with its values.
 */
public class Field {
    private final FieldType type;
    private final String name;
    private Value[] values = new Value[0];

    public Field(FieldType type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public FieldType getType() {
        return type;
    }

    public Value[] getValues() {
        return values.clone();
    }

    /**
     * Text values go into plain fields and keys into reference fields; anything else is refused.
     */
    public void setValues(Value[] values) throws EntityStoreException {
        Value[] copy = values == null ? new Value[0] : values.clone();
        for (Value v : copy) {
            if (v == null || (v.getRef() != null && !type.isRefType()) || (v.getData() != null && type.isRefType())) {
                throw new EntityStoreException("value " + v + " does not fit field " + name + " of type " + type.getDeclaredType());
            }
        }
        this.values = copy;
    }

    public Value getValue() {
        return values.length == 0 ? null : values[0];
    }

    public java.util.List<Value> getValueList() {
        return new java.util.ArrayList<Value>(java.util.Arrays.asList(values));
    }

    /**
     * The first key held, or {@link EntityStore#ES_NULL_PK}.
     */
    public ESPK getReference() {
        return values.length == 0 || values[0].getRef() == null ? EntityStore.ES_NULL_PK : values[0].getRef();
    }

    public java.util.List<ESPK> getRefs() {
        java.util.List<ESPK> l = new java.util.ArrayList<ESPK>();
        for (Value v : values) {
            if (v.getRef() != null) {
                l.add(v.getRef());
            }
        }
        return l;
    }

    /**
     * Fields are equal when they have the same name and the same values.
     */
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equals(name) && ((Field) o).toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return name + "=" + java.util.Arrays.toString(values);
    }
}

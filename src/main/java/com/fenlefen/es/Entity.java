package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity of the store: its type, its key, the key of its parent and its fields. A new entity
 * holds the defaults of its type; constant fields are read from the type and never stored.
 */
public class Entity {
    protected EntityType type;
    protected ESPK pk;
    protected ESPK parentPK;
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public Entity(EntityType type) {
        this.type = type;
        for (String name : type.getAllFieldNames()) {
            FieldType ft = type.getFieldType(name);
            if (!type.isConstantField(name) && ft.getDefaults().length > 0) {
                Field f = new Field(ft, name);
                try {
                    f.setValues(ft.getDefaults());
                } catch (EntityStoreException e) {
                    throw new IllegalStateException("bad default for " + type.getName() + "." + name, e);
                }
                fields.put(name, f);
            }
        }
    }

    public EntityType getType() {
        return type;
    }

    public ESPK getPK() {
        return pk;
    }

    public void setPK(ESPK pk) {
        this.pk = pk;
    }

    public ESPK getParentPK() {
        return parentPK;
    }

    public void setParentPK(ESPK parentPK) {
        this.parentPK = parentPK;
    }

    /**
     * The field of that name, or null if the entity holds none; constant fields come from the
     * type.
     */
    public Field getField(String name) {
        Value[] constant = type.getConstantValues(name);
        if (constant != null) {
            Field f = new Field(type.getFieldType(name), name);
            try {
                f.setValues(constant);
            } catch (EntityStoreException e) {
                throw new IllegalStateException(e);
            }
            return f;
        }
        return fields.get(name);
    }

    /**
     * The fields held by the entity, followed by the constants of its type.
     */
    public Field[] getAllFields() {
        List<Field> all = new ArrayList<Field>(fields.values());
        for (String name : type.getAllFieldNames()) {
            if (type.isConstantField(name)) {
                all.add(getField(name));
            }
        }
        return all.toArray(new Field[all.size()]);
    }

    public boolean containsKey(String name) {
        return getField(name) != null;
    }

    public void setField(Field f) {
        fields.put(f.getName(), f);
    }

    public void setField(String name, Value[] values) throws EntityStoreException {
        setField(type.createField(name, values));
    }

    public void removeField(String name) {
        fields.remove(name);
    }

    private Value firstValue(String name) {
        Field f = getField(name);
        return f == null ? null : f.getValue();
    }

    /**
     * The first value of the field as text, or null when there is none.
     */
    public String getStringValue(String name) {
        Value v = firstValue(name);
        return v == null || !v.hasValue() ? null : v.toString();
    }

    /**
     * The value at the index as text, or null when there is none.
     */
    public String getStringValue(String name, int index) {
        Field f = getField(name);
        Value[] vals = f == null ? new Value[0] : f.getValues();
        return index < vals.length && vals[index].hasValue() ? vals[index].toString() : null;
    }

    public List<String> getStringValues(String name) {
        Field f = getField(name);
        if (f == null) {
            return null;
        }
        List<String> l = new ArrayList<String>();
        for (Value v : f.getValues()) {
            l.add(v.toString());
        }
        return l;
    }

    /**
     * Absent or empty integer fields read as 0.
     */
    public int getIntegerValue(String name) {
        String s = getStringValue(name);
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    public long getLongValue(String name) {
        String s = getStringValue(name);
        return s == null || s.isEmpty() ? 0L : Long.parseLong(s.trim());
    }

    /**
     * "true" and "1" are true; anything else, or no value, is false.
     */
    public boolean getBooleanValue(String name) {
        String s = getStringValue(name);
        return s != null && (s.trim().equals("1") || s.trim().equalsIgnoreCase("true"));
    }

    /**
     * Binary fields hold Base64 text.
     */
    public byte[] getBinaryValue(String name) {
        String s = getStringValue(name);
        return s == null ? null : Base64.getMimeDecoder().decode(s);
    }

    /**
     * The key held by a reference field: {@link EntityStore#ES_NULL_PK} if the field holds none,
     * null if the type has no such field.
     */
    public ESPK getReferenceValue(String name) {
        Value v = firstValue(name);
        if (v != null && v.getRef() != null) {
            return v.getRef();
        }
        return type.getFieldType(name) != null ? EntityStore.ES_NULL_PK : null;
    }

    public Collection<ESPK> getReferenceValues(String name) {
        List<ESPK> l = new ArrayList<ESPK>();
        Field f = getField(name);
        if (f != null) {
            for (Value v : f.getValues()) {
                if (v.getRef() != null) {
                    l.add(v.getRef());
                }
            }
        }
        return l;
    }

    /**
     * The keys held by a reference field, in order.
     */
    public Collection<ESPK> getReferences(String name) {
        return getReferenceValues(name);
    }

    /**
     * The fields held by the entity that refer to other entities.
     */
    public List<Field> getReferenceFields() {
        List<Field> l = new ArrayList<Field>();
        for (Field f : getAllFields()) {
            if (f.getType().isRefType()) {
                l.add(f);
            }
        }
        return l;
    }

    /**
     * The key fields of the type with their values (an absent value as "").
     */
    public Map<String, String> getKeyValues() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String k : type.getAllKeyFieldNames()) {
            String v = getStringValue(k);
            m.put(k, v == null ? "" : v);
        }
        return m;
    }

    /**
     * Encrypted fields hold the Base64 text of the cipher text; this is the cipher text.
     */
    public byte[] getEncryptedValue(String name) {
        return getBinaryValue(name);
    }

    public void setEncryptedValue(String name, byte[] value) throws EntityStoreException {
        setBinaryField(name, value);
    }

    /**
     * The reference held by the field, for messages: the key, or "(none)".
     */
    public String describeReference(String name) {
        ESPK pk = getReferenceValue(name);
        return pk == null || EntityStore.ES_NULL_PK.equals(pk) ? "(none)" : pk.toString();
    }

    /**
     * A new entity of the same type holding copies of this one's fields, with no key and no
     * parent.
     */
    public Entity cloneEntityFields() throws EntityStoreException {
        Entity c = new Entity(type);
        for (Field f : fields.values()) {
            c.setField(f.getName(), f.getValues());
        }
        return c;
    }

    /**
     * Sets fields from {name, value} pairs: a String value, an ESPK for a reference, or null for
     * no value.
     */
    public void setFields(Object[][] namesAndValues) throws EntityStoreException {
        for (Object[] nv : namesAndValues) {
            String name = (String) nv[0];
            if (nv[1] == null) {
                setField(name, new Value[0]);
            } else if (nv[1] instanceof ESPK) {
                setReferenceField(name, (ESPK) nv[1]);
            } else {
                setStringField(name, nv[1].toString());
            }
        }
    }

    public void setMVStringField(String name, String[] values) throws EntityStoreException {
        Value[] vals = new Value[values == null ? 0 : values.length];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = new Value(values[i]);
        }
        setField(name, vals);
    }

    public void setStringField(String name, String value) throws EntityStoreException {
        setField(name, value == null ? new Value[0] : new Value[] { new Value(value) });
    }

    public void setIntegerField(String name, int value) throws EntityStoreException {
        setStringField(name, Integer.toString(value));
    }

    public void setLongField(String name, long value) throws EntityStoreException {
        setStringField(name, Long.toString(value));
    }

    public void setBooleanField(String name, boolean value) throws EntityStoreException {
        setStringField(name, value ? "1" : "0");
    }

    public void setBinaryField(String name, byte[] value) throws EntityStoreException {
        setStringField(name, value == null ? null : Base64.getEncoder().encodeToString(value));
    }

    public void setReferenceField(String name, ESPK value) throws EntityStoreException {
        setField(name, value == null ? new Value[0] : new Value[] { new Value(value) });
    }

    public String toString() {
        return "[" + type.getName() + "] " + pk;
    }
}

package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A type of entity: its name, the type it extends, its fields (type, cardinality, default), the
 * constant fields fixed by the type (such as the "class" of a loadable module) and the key
 * fields that tell siblings of the type apart.
 */
public class EntityType {
    private final String name;
    private final EntityType superType;
    private final boolean isAbstract;
    private final Map<String, FieldType> fields = new LinkedHashMap<String, FieldType>();
    private final Map<String, Value[]> constants = new LinkedHashMap<String, Value[]>();
    private final List<String> keyFields = new ArrayList<String>();

    public EntityType(String name, EntityType superType, boolean isAbstract) {
        this.name = name;
        this.superType = superType;
        this.isAbstract = isAbstract;
    }

    public void addField(String fieldName, FieldType ft, boolean isKey) {
        fields.put(fieldName, ft);
        if (isKey) {
            keyFields.add(fieldName);
        }
    }

    public void addConstant(String fieldName, FieldType ft, Value[] values) {
        fields.put(fieldName, ft);
        constants.put(fieldName, values);
    }

    public String getName() {
        return name;
    }

    public EntityType getSuperType() {
        return superType;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * True if this type is the named type or extends it.
     */
    public boolean isA(String typeName) {
        for (EntityType t = this; t != null; t = t.superType) {
            if (t.name.equals(typeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type of the named field, looked up through the super types; null if the type has no
     * such field.
     */
    public FieldType getFieldType(String fieldName) {
        for (EntityType t = this; t != null; t = t.superType) {
            FieldType ft = t.fields.get(fieldName);
            if (ft != null) {
                return ft;
            }
        }
        return null;
    }

    /**
     * All field names, those of the super types first.
     */
    public Collection<String> getAllFieldNames() {
        List<String> names = superType == null ? new ArrayList<String>() : (List<String>) superType.getAllFieldNames();
        for (String n : fields.keySet()) {
            if (!names.contains(n)) {
                names.add(n);
            }
        }
        return names;
    }

    public List<String> getAllKeyFieldNames() {
        List<String> names = superType == null ? new ArrayList<String>() : superType.getAllKeyFieldNames();
        for (String n : keyFields) {
            if (!names.contains(n)) {
                names.add(n);
            }
        }
        return names;
    }

    public boolean isConstantField(String fieldName) {
        return getConstantValues(fieldName) != null;
    }

    public Value[] getConstantValues(String fieldName) {
        for (EntityType t = this; t != null; t = t.superType) {
            if (t.constants.containsKey(fieldName)) {
                return t.constants.get(fieldName);
            }
        }
        return null;
    }

    /**
     * A field of this type holding the given values.
     */
    public Field createField(String fieldName, Value[] values) throws EntityStoreException {
        FieldType ft = getFieldType(fieldName);
        if (ft == null) {
            throw new EntityStoreException("type " + name + " has no field " + fieldName);
        }
        Field f = new Field(ft, fieldName);
        f.setValues(values);
        return f;
    }

    public String toString() {
        return name;
    }
}

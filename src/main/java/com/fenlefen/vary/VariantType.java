package com.fenlefen.vary;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The type of a variant record (an event record of the traffic monitor): a name, an optional
 * super type and named fields. Fields declared as StringField or IntegerField members of a
 * subclass and left unset are created under the member's name.
 */
public class VariantType {

    private final String name;
    private final VariantType superType;
    private final long cPtr;

    /**
     * A type known to the native host by its handle.
     */
    public VariantType(long cPtr) {
        this.name = getClass().getSimpleName();
        this.superType = null;
        this.cPtr = cPtr;
        declareFields();
    }

    public VariantType(String name, VariantType superType) {
        this.name = name;
        this.superType = superType;
        this.cPtr = 0;
        declareFields();
    }

    public String getName() {
        return name;
    }

    public VariantType getSuperType() {
        return superType;
    }

    public long getHandle() {
        return cPtr;
    }

    private void declareFields() {
        for (Class<?> c = getClass(); c != VariantType.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                try {
                    f.setAccessible(true);
                    if (f.get(this) != null)
                        continue;
                    if (f.getType() == StringField.class)
                        f.set(this, new StringField(this, f.getName()));
                    else if (f.getType() == IntegerField.class)
                        f.set(this, new IntegerField(this, f.getName()));
                } catch (IllegalAccessException | RuntimeException e) {
                    throw new IllegalStateException("cannot declare field " + f.getName() + " of " + name, e);
                }
            }
        }
    }

    public String toString() {
        return name;
    }
}

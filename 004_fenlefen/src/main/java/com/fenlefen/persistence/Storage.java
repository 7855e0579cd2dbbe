package com.fenlefen.persistence;

import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.trace.Trace;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Storage is a persistence side base class for storage classes.
 *
 * It maps the {@link StorageField} annotated public fields and accessor methods of the stored type
 * to and from storage attributes.
 *
 * @param <StoredType> Type that is represented portal objects
 */
public class Storage<StoredType> {

    protected final Class<StoredType> type;
    private StorageObject storageInfo;

    /**
     * Converter classes need an accessible no-argument constructor. A new instance is made for
     * every conversion, so converters keep no state between calls.
     */
    protected static <T> T createInstance(Class<T> clazz)  {
        try {
            return (T) clazz.newInstance();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return the attribute name for a given set/get/is method
     */
    private String attrNameFromMethod(Method m) {
        // Strips the first matching prefix and lowercases the next character: "getDisplayName"
        // gives "displayName" and "isEnabled" gives "enabled". A name that is only a prefix throws
        // at charAt.
        String name = m.getName();
        String[] prefixes = { "get", "set", "is" };
        for(String prefix: prefixes) {
            if(name.startsWith(prefix)) {
                StringBuilder sb = new StringBuilder();
                sb.append(Character.toLowerCase(name.charAt(prefix.length())));
                sb.append(name.substring(prefix.length() + 1, name.length()));
                return sb.toString();
            }
        }
        throw new RuntimeException("ldap setter/getter method does not meet naming criteria");
    }

    /**
     * Convert a field value before it is written to storage, or return null
     * if the field is not modifiable.
     */
    private Object fromJava(StoredType parent, StorageField note, Object javaValue) {
        // A null result here makes fieldsFromJava remove the attribute. This also happens when the
        // converter itself returns null.
        if(note != null && note.modify()) {
            return createInstance(note.fromJava()).convert(parent, javaValue);
        } else {
            return null;
        }
    }

    /**
     * Map a storage field from storage to a java type
     *
     * @param parent        parent object from which the field is extracted
     * @param bit           field from parent that is being extracted
     * @param values        map of values representing the object in the field
     *                      parent
     * @param defaultAttrName name of the attribute to retrieve when the
     *                        annotation does not name one
     *
     * @return null if the field is not read from this storage, has no value
     *         or cannot be converted, otherwise the value from storage
     *         converted to the java type
     */
    private Object fromStorage(StoredType parent, AccessibleObject bit,
            Map<String, Object> values, String defaultAttrName,
            Class<? extends Annotation> tag) {

        StorageField note = bit.getAnnotation(StorageField.class);
            
        // When the store is split, only members carrying the given backend annotation are read.
        // StoredType must carry StorageObject, otherwise storageInfo is null here.
        if(storageInfo.splitStore() && bit.getAnnotation(tag) == null) {
            return null;
        }

        if(note == null || values == null || !note.read()) {
            return null;
        }

        String attrName = !note.value().equals("") ? note.value() : defaultAttrName;
        Object val = values.get(attrName);
        // A missing attribute returns null, and the caller then leaves the current java value
        // untouched rather than clearing it.
        if(val == null) {
            return null;
        }
        try {
            return createInstance(note.fromStorage()).convert(parent, val);
        } catch (Exception e) {
            Trace.error(e);
            return null;
        }
    }

    /**
     * Receives the converted values of a java object's fields
     */
    protected interface ModifyFieldHandler {
        void set(String key, Object value);
        void remove(String key);
    }

    /**
     * Map from Java to storage type.
     */
    protected void fieldsFromJava(StoredType o, ModifyFieldHandler setCallback, Class<? extends Annotation> persistBackend) {
        try {
            // Uses the runtime class of o, so public fields of a subclass are included, unlike
            // storageAttrs, which uses type.
            Class<?> type = o.getClass();
            for(Field f: getReflectedFields(type)) {
                StorageField note = f.getAnnotation(StorageField.class);

                if(!storageInfo.splitStore() || f.getAnnotation(persistBackend) != null) {
                    if(note != null && note.modify()) {
                        String fieldName = !note.value().equals("") ? note.value() :
                            f.getName();
                        Object ldapValue = fromJava(o, note, f.get(o));
                        if(ldapValue == null) {
                            setCallback.remove(fieldName);
                        } else {
                            setCallback.set(fieldName, ldapValue);
                        }
                    }
                }
            }
            

            // Getters are processed after fields, so if a getter and a field map to the same
            // attribute name, the getter's value is passed to the callback last.
            for(Method m: type.getMethods()) {
                if(m.getName().startsWith("get") || m.getName().startsWith("is")) {
                    StorageField note = m.getAnnotation(StorageField.class);
                    if(note != null && (!storageInfo.splitStore() || m.getAnnotation(persistBackend) != null)) {
                        if(note != null && note.modify()) {
                            String fieldName = !note.value().equals("") ? note.value() : attrNameFromMethod(m);
                            Object ldapValue = fromJava(o, note, m.invoke(o));
                            if(ldapValue == null) {
                                setCallback.remove(fieldName);
                            } else {
                                setCallback.set(fieldName, ldapValue);
                            }
                        }
                    }
                }
            }

        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        }
    }

    /**
     * Populate the fields of the given object from the storage values
     */
    protected void fieldsFromStorage(StoredType o, Map<String, Object> values, Class<? extends Annotation> tag) {
        Class<?> type = o.getClass();
        try {
            for (Field f : getReflectedFields(type)) {
                Object newValue = fromStorage(o, f, values, f.getName(), tag);
                if(newValue != null) {
                    f.set(o, newValue);
                }
            }
            // Only setters are used here, so a property exposed only through a getter is written
            // but never read back.
            for(Method m: type.getMethods()) {
                if (m.getName().startsWith("set")) {
                    Object newValue = fromStorage(o, m, values, attrNameFromMethod(m), tag);
                    if(newValue != null) {
                        m.invoke(o, newValue);
                    }
                }
            }

        } catch(IllegalAccessException | InvocationTargetException iae) {
            throw new RuntimeException(iae);
        }
    }

    public String[] storageAttrs(Class<? extends Annotation> tag) {
        List<String> attrs = new ArrayList<String>();
        storageAttrs(tag, attrs);
        return (String[]) attrs.toArray(new String[attrs.size()]);
    }

    /**
     * Lists attribute names in reflection order. Duplicates are added if a field and a setter map
     * to the same name.
     */
    public void storageAttrs(Class<? extends Annotation> tag, List<String> addTo) {
        for (Field f: getReflectedFields(type)) {
            StorageField note = f.getAnnotation(StorageField.class);
            if (note != null && note.read() &&
                    (!storageInfo.splitStore() || f.getAnnotation(tag) != null)) {
                addTo.add(!note.value().equals("") ? note.value() : f.getName());
            }
        }
        for(Method m: type.getMethods()) {
            if(m.getName().startsWith("set")) {
                if(!storageInfo.splitStore() || m.getAnnotation(tag) != null) {
                    StorageField note = m.getAnnotation(StorageField.class);
                    if (note != null) {
                        addTo.add(!note.value().equals("") ? note.value() : attrNameFromMethod(m));
                    }
                }
            }
        }
    }

    protected Storage(Class<StoredType> type) {
        this.type = type;
        this.storageInfo = type.getAnnotation(StorageObject.class);
    }

    /**
     * The match is on the exact class name, so subclasses of Application keep their image field.
     */
    Field[] getReflectedFields(Class<?> type) {
        // the image field of Application is excluded from storage
        if ("com.fenlefen.common.apiserver.model.Application".equals(type.getName())) {
            return Arrays.stream(type.getFields())
                    .filter(i -> !"image".equals(i.getName()))
                    .toArray(Field[]::new);
        } else {
            return type.getFields();
        }
    }
}

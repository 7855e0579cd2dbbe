/*
 * Parses and checks a KPS property type string, which is one of three forms: a single class name,
 * a list form java.util.List<V>, or a map form java.util.Map<K,V>. The constructor parses the
 * string once, checking each part against fixed allow-lists and loading the classes. validate then
 * checks a value's runtime class names against those classes. The static sets at the end hold the
 * allowed basic classes, java.net.URL as an extra top-level class, and the key types used only by
 * validateKeyField.
 */
package com.fenlefen.kps.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyImpl {
    /**
     * A null requiredValueClass marks the plain form and a null requiredKeyClass marks the list
     * form; validate picks its branch from these.
     */
    private String ptype;
    private Class<?> requiredClass;
    private Class<?> requiredKeyClass;
    private Class<?> requiredValueClass;

    public PropertyImpl(String ptype) {
        parse(ptype);
        this.ptype = ptype;
    }

    public String getType() {
        return ptype;
    }

    public String toString() {
        return ptype;
    }

    @SuppressWarnings("unchecked")
    public void validate(Object value) {
        // Class names are compared as strings, so there is no widening. For example, the type
        // java.lang.Long rejects the Integer 5.
        String className = value.getClass().getName();
        String requiredClassName = requiredClass.getName();
        if (requiredValueClass == null) {
            // A bare java.util.List or java.util.Map type takes any list or map.
            if (className.equals(requiredClassName) || requiredClass.isInterface() && requiredClass.isInstance(value)) {
                return;
            }
        } else if (requiredKeyClass == null) {
            if (value instanceof List) {
                String requiredValueClassName = requiredValueClass.getName();
                boolean ok = true;
                List<Object> list = (List<Object>) value;
                for (Object o : list) {
                    // Each element must be non-null and of exactly the value class. For
                    // List<java.lang.Long>, the list [1L, 2] fails because 2 is an Integer. An
                    // empty list passes.
                    if (o == null || !o.getClass().getName().equals(requiredValueClassName)) {
                        ok = false;
                    }
                }
                if (ok) {
                    return;
                }
            }
        } else {
            if (value instanceof Map) {
                boolean ok = true;
                Map<Object, Object> map = (Map<Object, Object>) value;
                String requiredKeyClassName = requiredKeyClass.getName();
                String requiredValueClassName = requiredValueClass.getName();
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    // Key and value class names are compared ignoring case. An empty map passes.
                    if (!entry.getKey().getClass().getName().equalsIgnoreCase(requiredKeyClassName)) {
                        ok = false;
                    }
                    if (!entry.getValue().getClass().getName().equalsIgnoreCase(requiredValueClassName)) {
                        ok = false;
                    }
                }
                if (ok) {
                    return;
                }
            }
        }
        // Also reached when a list or map type is given a value that is not a List or Map.
        throw new IllegalArgumentException("Unsupported value: " + value + ". Type is: " + className +
                ". Expected: " + ptype);
    }

    public static void validateKeyField(String keyType) {
        // Only Integer, Long and String class names are accepted; null gets its own message.
        if (keyType != null) {
            if (!keyTypes.contains(keyType)) {
                throw new IllegalArgumentException("Invalid type for key: "
                        + keyType + ". Supported key types are: " + keyTypes);
            }
        } else {
            throw new IllegalArgumentException("key type is null");
        }
    }

    public Class<?> getRequiredClass() {
        return requiredClass;
    }

    public Class<?> getRequiredValueClass() {
        return requiredValueClass;
    }

    public Class<?> getRequiredKeyClass() {
        return requiredKeyClass;
    }

    private void parse(String ptype) {
        try {
            if (ptype.contains("<")) { // list or map type
                // Splitting on '<', '>' and ',' turns java.util.List<java.lang.Long> into two
                // parts, because the trailing empty string is dropped, and
                // java.util.Map<java.lang.String,java.lang.Long> into three. A space after the
                // comma would leave " java.lang.Long", which fails the allow-list.
                String[] parts = ptype.split("(<|>|,)");
                if (parts.length == 2) { // list
                    validateClass(parts[0]);
                    validateValueClass(parts[1]);
                    requiredClass = Class.forName(parts[0]);
                    requiredValueClass = Class.forName(parts[1]);
                } else if (parts.length == 3) { // map
                    validateClass(parts[0]);
                    validateKeyClass(parts[1]);
                    validateValueClass(parts[2]);
                    requiredClass = Class.forName(parts[0]);
                    requiredKeyClass = Class.forName(parts[1]);
                    requiredValueClass = Class.forName(parts[2]);
                } else {
                    throw new IllegalArgumentException("Unsupported type: " + ptype);
                }
            } else {
                // The plain form must itself be a basic type, URL, List or Map.
                validateClass(ptype);
                requiredClass = Class.forName(ptype);
            }
        } catch (ClassNotFoundException e) {
            // Missing classes are reported the same way as disallowed types.
            throw new IllegalArgumentException("Unsupported type: " + ptype, e);
        }
    }

    /**
     * Top-level classes may be any basic type, java.net.URL, java.util.List or java.util.Map.
     */
    private void validateClass(String classz) {
        if (basicTypes.contains(classz) ||
                complexTypes.contains(classz) ||
                classz.equals("java.util.List") ||
                classz.equals("java.util.Map")) {
            return;
        }
        throw new IllegalArgumentException("Unsupported class: " + classz);
    }

    /**
     * At parse time, map keys accept any basic type, not only the narrower keyTypes set.
     */
    private void validateKeyClass(String classz) {
        if (basicTypes.contains(classz)) {
            return;
        }
        throw new IllegalArgumentException("Unsupported class: " + classz);
    }

    private void validateValueClass(String classz) {
        if (basicTypes.contains(classz)) {
            return;
        }
        throw new IllegalArgumentException("Unsupported class: " + classz);
    }

    private static Set<String> basicTypes = new HashSet<String>();
    private static Set<String> complexTypes;
    private static Set<String> keyTypes;
    static {
        basicTypes.add("java.lang.Boolean");
        basicTypes.add("java.lang.Byte");
        basicTypes.add("java.lang.Integer");
        basicTypes.add("java.lang.Long");
        basicTypes.add("java.lang.Double");
        basicTypes.add("java.lang.String");

        complexTypes = new HashSet<String>();
        complexTypes.add("java.net.URL");

        keyTypes = new HashSet<String>();
        keyTypes.add("java.lang.Integer");
        keyTypes.add("java.lang.Long");
        keyTypes.add("java.lang.String");
    }
}

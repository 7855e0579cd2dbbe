/*
 * Static checks for ids and property type strings. The id validators require the whole string to
 * match a character-class pattern and throw BadId with a readable list of allowed characters. Type
 * strings go through parseTypeProperty, which splits out generic parameters and checks each part
 * against the fixed basic and composite class names. The key helpers check that a type's property
 * uses one of the key types.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.kps.BadId;
import com.fenlefen.kps.Type;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Validator {
    public static final int MAX_NOF_INDEXES = 5;

    /**
     * String.matches needs the whole id to match, and the + needs at least one character. Store
     * and type ids also allow hyphen, dot and space.
     */
    public static void validateStoreId(String id) throws BadId {
        if (!id.matches(ID_TYPE_ONE)) {
            throw new BadId("Invalid store id specified", USER_FRIENDLY_ID_TYPE_ONE);
        }
    }

    public static void validateTypeId(String id) throws BadId {
        if (!id.matches(ID_TYPE_ONE)) {
            throw new BadId("Invalid type id specified", USER_FRIENDLY_ID_TYPE_ONE);
        }
    }

    /**
     * Aliases and property ids allow only letters, digits and underscore.
     */
    public static void validateAlias(String id) throws BadId {
        if (!id.matches(ID_TYPE_TWO)) {
            throw new BadId("Invalid alias specified", USER_FRIENDLY_ID_TYPE_TWO);
        }
    }

    public static void validatePropertyId(String id) throws BadId {
        if (!id.matches(ID_TYPE_TWO)) {
            throw new BadId("Invalid property id specified", USER_FRIENDLY_ID_TYPE_TWO);
        }
    }

    /**
     * Each disallowed character becomes an underscore, then the id is lowercased and cut to 255
     * characters. For example, "My Store.v2" becomes "my_store_v2".
     */
    public static String createSafeId(String id) {
        String result = id.replaceAll(NOT_ID_TYPE_TWO, "_").toLowerCase();
        int MAX_LEN = 255;
        if (result.length() > MAX_LEN) result = result.substring(0, MAX_LEN);
        return result;
    }

    /**
     * These fields are set when the class initialises, before any method can run.
     */
    private static String ID_TYPE_ONE = "[a-zA-Z0-9_\\-\\. ]+";
    private static String USER_FRIENDLY_ID_TYPE_ONE = "a-z, A-Z, 0-9, _, -, ., (space)";
    private static String ID_TYPE_TWO = "[a-zA-Z0-9_]+";
    private static String USER_FRIENDLY_ID_TYPE_TWO = "a-z, A-Z, 0-9, _";
    private static String NOT_ID_TYPE_TWO = "[^a-zA-Z0-9_]";

    /**
     * Stops at the first key that fails.
     */
    public static void validateKeyList(Type type, List<String> key) {
        for (String k : key) {
            validateKey(type, k);
        }
    }

    public static void validateKey(Type type, String key) {
        // A key the type does not define gives null here, which validateKeyField reports as a null
        // key type.
        String p = (String)type.getProperties().get(key);
        validateKeyField(p);
    }

    public static void validateKeyField(String p) {
        if (p != null) {
            // Only Integer, Long and String pass; Boolean, Double, Byte and collection types are
            // rejected.
            if (!keyTypes.contains(p)) {
                throw new IllegalArgumentException("Invalid type for key: " + p + ". Supported key types are: " + keyTypes);
            }
        } else {
            throw new IllegalArgumentException("key type is null. Has it been specified correctly in store config.");
        }
    }

    public static boolean isKeyType(String p) {
        return p != null && keyTypes.contains(p);
    }

    public static boolean isBasicTypeProperty(String t) {
        return basicTypes.contains(t);
    }
    
    /**
     * For example, "java.util.Map<java.lang.String,java.lang.Long>" splits into three parts:
     * java.util.Map, java.lang.String and java.lang.Long. Java drops the empty string after the
     * closing ">". Parts are not trimmed, so a space after the comma fails. Any part count other
     * than two or three throws, and "java.util.List<>" fails because only one part is left.
     */
    public static String[] parseTypeProperty(String ptype) {
        if (ptype.contains("<")) {
            String[] result = ptype.split("(<|>|,)");
            if (result.length == 2) {
                validateClass(result[0]);
                validateValueClass(result[1]);
            } else if (result.length == 3) {
                validateClass(result[0]);
                validateKeyClass(result[1]);
                validateValueClass(result[2]);
            } else {
                throw new IllegalArgumentException("Unsupported type: " + ptype);
            }
            return result;
        } else {
            validateClass(ptype);
            return new String[]{ptype};
        }
    }

    private static void validateClass(String classz) {
        // Only the outer part may be List or Map, so key and value parts cannot nest collections.
        if (basicTypes.contains(classz) || classz.equals("java.util.List") || classz.equals("java.util.Map")) {
            return;
        }
        throw new IllegalArgumentException("Unsupported type: " + classz);

    }

    private static void validateKeyClass(String classz) {
        if (basicTypes.contains(classz))
            return;
        throw new IllegalArgumentException("Unsupported key type: " + classz);
    }

    private static void validateValueClass(String classz) {
        if (basicTypes.contains(classz))
            return;
        throw new IllegalArgumentException("Unsupported value type: " + classz);
    }

    /**
     * Each getter returns the shared set itself, not a copy.
     */
    public static Set<String> getCompositeTypes() {
        return compositeTypes;
    }

    public static Set<String> getBasicTypes() {
        return basicTypes;
    }

    public static Set<String> getKeyTypes() {
        return keyTypes;
    }

    /**
     * Insertion order is kept, so printing the set lists the types in the order they are added.
     */
    private static Set<String> basicTypes = new LinkedHashSet<String>();

    static {
        basicTypes.add("java.lang.String");
        basicTypes.add("java.lang.Integer");
        basicTypes.add("java.lang.Boolean");
        basicTypes.add("java.lang.Long");
        basicTypes.add("java.lang.Double");
        basicTypes.add("java.lang.Byte");        
    }


    private static Set<String> compositeTypes = new HashSet<String>();
    static {
        compositeTypes.add("java.util.List");
        compositeTypes.add("java.util.Map");
    }

    private static Set<String> keyTypes = new HashSet<String>();
    static {
        keyTypes.add("java.lang.Integer");
        keyTypes.add("java.lang.Long");
        keyTypes.add("java.lang.String");
    }

}

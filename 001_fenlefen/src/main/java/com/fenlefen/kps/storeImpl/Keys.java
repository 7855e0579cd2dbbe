/*
 * Reads a store's key settings from its config map: a primary key from "key", a list of read keys
 * from "readKey" and index names from "indexes". Each setting may be a single string or a list. At
 * construction the keys are checked against the type by Validator, but the indexes are not.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Keys {

    public Keys(Type type, Map<String,Object> storeConfig) {

        Object key = storeConfig.get("key");
        if (key != null) {
            if (key instanceof List) {

                // From a list only the first element is used, so ["id","name"] makes "id" the
                // primary key.
                primaryKey = (String)((List)key).get(0);

            } else {
                primaryKey = (String)key;
            }

            Validator.validateKey(type, primaryKey);

        }

        key = storeConfig.get("readKey");
        // Without "readKey", the read key list holds just the primary key, which may itself be
        // null.
        if (key == null) {
            secondaryKey.add(primaryKey); 

        } else if (key instanceof List) {
            secondaryKey.addAll((List)key);
        } else {
            secondaryKey.add((String)key);
        }

        Validator.validateKeyList(type, secondaryKey);

        
        Object index = storeConfig.get("indexes");
        if (index != null) {
            if (index instanceof List) {
                indexes.addAll((List)index);
            } else {
                indexes.add((String)index);
            }
        }

    }

    /**
     * A key made only of whitespace counts as absent.
     */
    public boolean hasPrimaryKey() {
        return primaryKey != null && primaryKey.trim().length() > 0;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public List<String> getSecondaryKey() {
        return secondaryKey;
    }

    public List<String> getIndexes() {
        return indexes;
    }

    /**
     * True only when the read key list is exactly the primary key: ["id"] against "id" gives true,
     * ["id","name"] gives false.
     */
    public boolean secondaryKeyEqualsPrimaryKey() {
        if (secondaryKey == null) {
            return primaryKey == null;
        } else {
            return secondaryKey.size() == 1 && (secondaryKey.get(0) == null ? primaryKey == null : secondaryKey.get(0).equals(primaryKey));
        }
    }

    /**
     * Returns null when the object lacks the field.
     */
    public Object getPrimaryId(Map<String, Object> object) {
        return object.get(primaryKey);
    }

    private String primaryKey;
    private List<String> secondaryKey = new ArrayList<String>();
    private List<String> indexes = new ArrayList<String>();
}

/*
 * Keeps a store's objects in a HashMap keyed by the string form of each object's primary key
 * value. Create, update, delete and get are synchronized on the store. Maps coming in or going out
 * are passed through Utils.clone rather than shared with the stored objects. Update merges fields
 * into the existing object, and get looks up only the first query value.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.query.KeyQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MemoryStore extends AbstractStore {

    final static String DESC = "In memory store implementation - for test only.";

    public MemoryStore() {
        config.put("description", DESC);
    }

    public void init(String identity, String description, Type type, Map<String,Object> config, Context context) {
        super.init(identity, description, type, config, context);
        // Re-initializing drops all existing objects.
        clear();
    }

    public synchronized Transaction beginTransaction() {
        return new MemoryStoreTransaction(this);
    }

    public synchronized void create(Map<String,Object> newObj) throws ObjectExists {

        Object id = keys.getPrimaryId(newObj);
        if (id == null) {
            throw new IllegalArgumentException(Utils.getMsgPrefix(this) + "Cannot add object to store - primary key is null. Key: " + keys.getPrimaryKey() + ", Object: " + newObj);
        }

        // Keys are compared as strings, so an Integer 7 and a String "7" map to the same stored
        // object.
        String idString;
        if (id instanceof String) {
            idString = (String)id;
        } else {
            idString = id.toString();
        }

        // The duplicate check runs before cloning, so a rejected object is never copied.
        if (objects.get(idString) != null) {
            throw new ObjectExists(Utils.getMsgPrefix(this) + "Cannot add object to store - duplicate primary key. Key: " + keys.getPrimaryKey() + ", Object:" + newObj);
        }

        newObj = Utils.clone(this, newObj);
        objects.put(idString, newObj);
    }

    public synchronized void update(Map<String,Object> updateObj) throws ObjectNotFound {

        Object id = keys.getPrimaryId(updateObj);
        if (id == null) {
            throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Update failed - no primary key in object: " + updateObj);
        }

        String idString;
        if (id instanceof String) {
            idString = (String)id;
        } else {
            idString = id.toString();
        }

        Map<String,Object> currentObject = objects.get(idString);
        if (currentObject == null) {
            throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Update failed - object: " + updateObj + ", with id: " + idString + ", does not exist in store.");
        }

        // Cloning the update first keeps the caller's map out of the stored object.
        updateObj = Utils.clone(this, updateObj);
        // Current {id:1, a:x, b:y} updated with {id:1, a:z, b:null} becomes {id:1, a:z}; a null
        // value removes the field.
        for (Map.Entry<String,Object> entry : updateObj.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                currentObject.put(key, value);
            } else {
                currentObject.remove(key);
            }
        }
    }

    public synchronized void delete(Object id) throws ObjectNotFound {

        if (id == null) {
            throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Delete failed - primary key is null");
        }

        // Uses the same string conversion as create, so an id deletes whatever create stored under
        // its string form.
        String idString;
        if (id instanceof String) {
            idString = (String)id;
        } else {
            idString = id.toString();
        }

        if (objects.get(idString) == null) {
            throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Delete failed - object with id: " + idString + ", does not exist in store.");
        }

        objects.remove(idString);
    }

    /**
     * Walks the live value collection and clones each object as it is returned.
     */
    public Iterator<Map<String,Object>> iterator() {

        return new MemoryIterator(this, objects.values().iterator());
    }


    public synchronized Map<String,Object> get(KeyQuery query) throws ObjectNotFound {

        // Only the first query value is used; query values [5] look up "5".
        String id = query.getValues().get(0).toString(); 
        Map<String,Object> result = objects.get(id);
        if (result != null) {
            return Utils.clone(this, result);
        } else {
            throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Object not found with query: " + query);
        }

    }

    /**
     * Nothing to release, since objects live only in the map.
     */
    public void close() {
    }

    /**
     * Replaces the map rather than emptying it.
     */
    protected void clear() {
        objects = new HashMap<String,Map<String,Object>>();
    }

    /**
     * Maps the string id to the stored object; filled by create and emptied by clear.
     */
    protected Map<String,Map<String,Object>> objects;

}

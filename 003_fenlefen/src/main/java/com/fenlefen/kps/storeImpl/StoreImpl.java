/*
 * Keeps a store's objects in an in-memory map keyed by primary id, loaded once from a JSON file
 * and written back on commit. beginTransaction loads the file and returns a StoreImplTransaction,
 * which forwards writes, queries, counts and commits to the synchronized methods here. Writes only
 * change the map and set the dirty flag, and commit rewrites the whole file when that flag is set.
 * A second map from composite key to primary id serves multi-key lookups. Query results are
 * serialization copies, so callers cannot change the cache through them.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.common.Config;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.json.ObjectSetS;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic store that keeps its objects in memory and persists them to a JSON file.
 */
public class StoreImpl extends AbstractStore {
    
    final static String DESC = "Fenlefen generic store implementation.";
    
    // Cache copy of the storage
    private Map<Object, Map<String, Object>> objects;
    
    // Set when the cached objects differ from the file
    private boolean dirty;
    
    /**
     * Maps each object's composite key to its primary id. Only generateIndex fills it, so objects
     * created, updated or deleted since the last load or commit are not seen by multi-key lookups.
     */
    private Map<String, Object> multiKeyIndex;
    
    public StoreImpl() {
        config.put("description", DESC);
    }
    
    @Override
    public void init(String identity, String description, Type type, Map<String, Object> config, Map<String, Object> context) {
        super.init(identity, description, type, config, context);
        
        // The config parameter shadows the inherited field here, so both the check and the default
        // path use the map the caller passed in.
        if (config.get("path") == null) {
            File rootDir = new File(Config.getUserConf(), "kps");
            
            if (! rootDir.exists()) {
                // mkdir creates only the kps directory itself, not any missing parents.
                rootDir.mkdir();
            }
            
            // Default to the file system
            String path = new File(rootDir, getIdentity()).getAbsolutePath();
            config.put("path", path);
        }
    }
    
    /**
     * Load the content from the JSON file on first use and
     * return a new transaction.
     */
    @Override
    public synchronized Transaction beginTransaction() {
        // The pending-changes flag is left as it is, so changes not yet saved still reach the file.
        // The file is read until a transaction loads it without error; later calls reuse the cache.
        loadData();
        return new StoreImplTransaction(this);
    }
    
    
    /**
     * Fails with ObjectExists when the primary id is already cached. The caller's map is stored as
     * given, not copied.
     */
    public synchronized void create(Map<String, Object> object) throws ObjectExists {
        Object id = getPrimaryId(object);
        if (objects.containsKey(id)) {
            throw new ObjectExists("Object: " + object + ", with id: " + id + ", already exists in store: " + getIdentity());
        }
        objects.put(id, object);
        dirty = true;
    }
    
    
    /**
     * There is no existence check: an unknown id is simply added, so ObjectNotFound is never
     * raised from here.
     */
    public synchronized void update(Map<String, Object> object) {
        Object id = getPrimaryId(object);
        objects.put(id, object);
        dirty = true;
    }
    
    
    /**
     * Removing an absent id changes nothing but still marks the store dirty, so the next commit
     * rewrites the file.
     */
    public synchronized void delete(Object id) {
        objects.remove(id);
        dirty = true;
    }
    
    
    /**
     * A SimpleAndQuery returns at most one object and ignores start and end. A ContainsQuery pages
     * through matching objects in HashMap iteration order. Any other query type is rejected.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> query(Query query, int start, int end) {
        if (query instanceof SimpleAndQuery) {
            SimpleAndQuery saq = (SimpleAndQuery) query;
            Object id = null;
            if (saq.isSingleValue()) {
                id = saq.getSingleValue();
            } else {
                // Multikey index
                String compositeKey = getCompositeId(saq.getValues());
                // A composite key missing from the index gives a null id, which normally finds no
                // object and so yields an empty list.
                id = multiKeyIndex.get(compositeKey);
            }
            Map<String, Object> result = objects.get(id);
            if (result != null) {
                return Collections.singletonList(clone(result));
            }
            return Collections.emptyList();
        } else if (query instanceof ContainsQuery) {
            ContainsQuery cq = (ContainsQuery)query;
            String filter = cq.getValue();
            
            synchronized (objects) {
                List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
                // index counts matching objects only, and start and end are inclusive positions
                // among them.
                int index = 0;
                for (Map.Entry<Object, Map<String, Object>> entry : objects.entrySet()) {
                    if (! match(filter, entry.getValue())) {
                        continue;
                    }
                    
                    // With start 2 and end 3, the first two matches are skipped and the third and
                    // fourth are copied. The loop then breaks once index reaches 4. With start 1
                    // and end 0, as get passes, the first match breaks the loop and the list is
                    // empty.
                    if (index >= start && index <= end) {
                        result.add(clone(entry.getValue()));
                    }
                    
                    index++;
                    if (index > end) {
                        break;
                    }
                }
                return result;
            }
        }  else {
            // Fail
            throw new IllegalArgumentException("Store: " + getIdentity() + ". Unsupported query: " + query.getCacheKey());
        }
    }
    
    /**
     * The cache stays null until a transaction has loaded the file.
     */
    public synchronized int getCount() {
        return objects.size();
    }
    
    /**
     * Save the content to the JSON file if it has changed.
     */
    public synchronized void commit() {
        saveData();
    }
    
    @SuppressWarnings("unchecked")
    private void loadData() {
        // Loads only once. A missing file leaves an empty store; any other failure leaves nothing
        // loaded, so the next transaction reads the file again instead of seeing an empty store.
        if (objects == null) {
            String path = (String) config.get("path");
            File file = new File(path);
            Trace.debug("Loading data from file for the first time. File is: " + file);
            // The map is created before reading, so a missing file leaves it empty but non-null
            // and counts as loaded.
            objects = new HashMap<Object, Map<String, Object>>();
            
            try {
                Json json = new Json();
                ObjectSetS objectSet = json.loadObjects(file, type);
                
                String key = getPrimaryKey();
                
                for (Map<String, Object> object : objectSet.objects) {
                    // Objects that share a primary id collapse to the last one read.
                    Object id = object.get(key);
                    objects.put(id, object);
                }
            } catch (LoadFailure e) {
                // A missing file is ignored; any other load failure is rethrown.
                if (! (e.getCause() instanceof FileNotFoundException)) {
                    objects = null;
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                objects = null;
                throw new RuntimeException(e);
            }
            
            generateIndex();
        }
    }
    
    private void saveData() {
        if (dirty) {
            
            ObjectSetS objectSet = new ObjectSetS(getIdentity(), getType().getIdentity(), new ArrayList<Map<String, Object>>(objects.values()));
            
            String path = (String) getConfig().get("path");
            File file = new File(path);
            
            try {
                Json json = new Json();
                json.saveObjects(file, objectSet);
                // dirty is cleared only after the write succeeds, so a failed save leaves it set
                // and the next commit writes again. The index is then rebuilt from the saved
                // objects.
                dirty = false;
                generateIndex();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * A null filter matches every object. Otherwise only properties declared as java.lang.String
     * in the type are tested, by case-insensitive substring, so filter "ab" matches "xABy". Every
     * key in the object must appear in the type's properties, because the lookup result is
     * dereferenced.
     */
    private boolean match(String filter, Map<String, Object> object) {
        if (filter != null) {
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                String key = entry.getKey();
                if (getType().getProperties().get(key).equals("java.lang.String")) {
                    String value = (String) entry.getValue();
                    // Null values are skipped; the value and the filter are both lower-cased.
                    if (value != null && value.toLowerCase().contains(filter.toLowerCase())) {
                        return true;
                    }
                }
            }
            
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Deep copies through Java serialization, so every value must be Serializable. Any failure
     * becomes a RuntimeException with a fixed message.
     */
    private Map<String, Object> clone(Map<String, Object> object) {
        try {
            // Run through serializer
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Map<String, Object>) ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException("Cannot clone object. Supported properties types are defined in the KPS user guide.");
        }
    }
    
    private void generateIndex() {
        Trace.debug("Generating index.");
        multiKeyIndex = new HashMap<String, Object>();
        String key = getPrimaryKey();
        
        for (Map<String, Object> object : objects.values()) {
            Object id = object.get(key);
            // When objects have equal composite keys, only the last one's id stays in the index.
            multiKeyIndex.put(getCompositeKey(object), id);
        }
    }
}

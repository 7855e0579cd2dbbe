/*
 * Keeps a store's objects in the in-memory map inherited from MemoryStore and mirrors them to one
 * JSON file. init resolves the file path and creates its parent directory. The first
 * beginTransaction loads the file into the cache, and create, update and delete mark the cache
 * dirty. close writes the cache back when it is dirty or when the file does not yet exist. Loading
 * calls create, so loaded objects go through the same path as new ones, and dirty is reset once
 * the whole file has loaded.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.json.ObjectSetS;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * For test usage only. Not for production use.
 */
public class StoreImpl extends MemoryStore
{
    final static String DESC="file store implementation - for test, single api server use only.";
    
    private boolean dirty; // true if cached data needs to be persisted to disk
    private boolean firstTimeRun; // true if this is the first run and we need to populate cache
    
    public StoreImpl()
    {
        config.put("description", DESC);
    }
    
    @Override
    public void init(String identity, String description, Type type, Map<String, Object> config, Context context)
	{
        // The parent init runs before the path is resolved, and getIdentity() is used below when
        // the path names a directory.
        super.init(identity, description, type, config, context);
        String path = (String) config.get("path");
        // A blank path falls back to the conf directory from the context, which is treated as a
        // directory so the file name comes from the store identity. With neither available, init
        // throws.
        if (StringUtils.isBlank(path)) {
            Utils.debug(this, "File storage path has not been configured. Trying kps conf directory.");
            File confDir = (File)context.get().get("confDir");
            if (confDir != null) {
                path = confDir.getAbsolutePath();
                config.put("pathIsFile",false);
            } else {
                Utils.runtimeException(this, "File storage path or kps conf directory have not been configured.");
            }
        }
        // pathIsFile defaults to true, so a configured path is the data file itself unless
        // pathIsFile is false.
        Boolean pathIsFile = (Boolean) config.get("pathIsFile");
        if (pathIsFile == null) {
            pathIsFile = true;
        }
        if (!pathIsFile) {
            // Example: for directory /conf and a safe id S made from the identity, the file
            // becomes /conf/S.json.
            path = new File(path, Validator.createSafeId(getIdentity())).getAbsolutePath() + ".json";
        }
        // The resolved path is stored back under path in the given config map, and the save step
        // and createSchemaStore read it from there.
        config.put("path", path);
        Trace.debug("Full file path is: " + config.get("path"));
        File parentDir = new File(path).getParentFile();
        // Only the missing parent directory is created; the file itself is first written on save.
        if (parentDir != null && !parentDir.exists()) {
            Utils.debug(this, "Parent dir does not exist. Creating: " + parentDir);
            parentDir.mkdirs();
        }
        // Arms the one-time load performed by the next beginTransaction.
        firstTimeRun = true;    
	}       
	
    /**
     * Dirty is left as it is here, so close() saves any changes not yet persisted, or a file that
     * does not exist yet.
     */
    @Override
	public synchronized Transaction beginTransaction() {
	    // Loading is deferred from init to here and does work only until one load succeeds.
	    loadData();
		// Every transaction forwards to this same store, so a change made through one is seen by
		// all.
		return new MemoryStoreTransaction(this);
	}
	
    @Override
    public synchronized void create(Map<String,Object> o) throws ObjectExists {
        super.create(o);
        // The flag is set after the super call, so a create that throws ObjectExists leaves dirty
        // unchanged.
        dirty = true;
    }
    
    @Override
    public synchronized void update(Map<String, Object> o) throws ObjectNotFound {
        super.update(o);
        dirty = true;
    }

    @Override
    public synchronized void delete(Object id) throws ObjectNotFound {
        super.delete(id);
        // As with create and update, a failed delete does not mark the cache dirty.
        dirty = true;
    }
	
    @Override
    public synchronized void close()
    {
    	// Runs on every transaction close, but writes only when dirty or when the file is missing.
    	saveData();
    }

    @Override
    public Store createSchemaStore(Type type, Map<String, Object> config) throws CreateObjectFailure {
        // The schema store sits beside the data file. For /data/orders.json the parent name data
        // gives the id made safe from "schema for dir data", and the schema path is that id inside
        // /data, with no .json added here. The caller's config map is changed in place.
        String srcPath = (String) getConfig().get("path");
        File srcDir = new File(srcPath).getParentFile();
        String srcDirName = srcDir.getName();
        String id = "schema for dir " + srcDirName;
        id = Validator.createSafeId(id);
        File schemaPath = new File(srcDir, id);
        config.put("path", schemaPath.getAbsolutePath());
        return Factory.createStore(getImplId(), id, "Schema store for file storeage.", type, config, getContext());
    }

    /**
     * Only the first call that loads without error reads anything. The cache is replaced with an
     * empty map before loading. A missing file leaves the store empty, and any other failure throws
     * and leaves the file to be read again by the next call.
     */
    private void loadData()
    {
        if (firstTimeRun) {
            firstTimeRun = false;
            String path = (String) config.get("path");
            File file = new File(path);
            Trace.debug("Loading data from file for the first time. File is: "+ file);
            // Because create adds objects one at a time below, a load that fails midway leaves
            // those objects in this map until the retry replaces it.
            objects = new HashMap<String,Map<String,Object>>();
            try {
                Json json = new Json();
                ObjectSetS objectSet = json.loadObjects(file, type);
                for (Map<String,Object> object : objectSet.objects) {
                    // This is the synchronized create override, so each loaded object sets dirty.
                    // An ObjectExists it throws is caught by the generic handler below.
                    create(object);
                }    
                // Cleared only after every object is in, so a freshly loaded cache is not written
                // back on close.
                dirty = false;
            } catch (LoadFailure e) {
                // a missing file simply means there is no data yet
                if (!(e.getCause() instanceof FileNotFoundException)) {
                    firstTimeRun = true;
                    Utils.runtimeException(this, "Could not load objects from file: " + file.getPath(), e);
                }
            } catch (Exception e) {
                firstTimeRun = true;
                Utils.runtimeException(this, "Could not load objects from file: " + file.getPath(), e);
            }
        }
    }
    
    private void saveData() {
        String path = (String) getConfig().get("path");
        File file = new File(path);
        // The missing-file check makes the first close create the file even when nothing changed.
        if (dirty || !file.exists()) {
            // The list is built from the cache values together with the store and type identities.
            ObjectSetS objectSet = new ObjectSetS(getIdentity(), getType().getIdentity(), new ArrayList(objects.values()));
            try {
                Json json = new Json();
                json.saveObjects(file, objectSet);
                // dirty is cleared only after a successful write, so a failed save is tried again
                // on the next close.
                dirty = false;
            } catch (Exception e) {
                Utils.runtimeException(this, "Could not save objects to file: " + file.getPath(), e);
            }
        }
    }
}

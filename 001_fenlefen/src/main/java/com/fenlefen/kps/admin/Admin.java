/*
 * Copies whole stores, either between a live store and a file-backed StoreImpl or between two live
 * stores, for backup, restore, passphrase change and script-driven migration; it also drops,
 * creates and clears stores. Each copy goes through copy, which opens one transaction per store in
 * admin mode and creates every transformed source row in the destination. Backup, restore and
 * clear take a store's processors off first and put them back in a finally block. Restore,
 * passphraseChange and migrate first require the destination store to be empty.
 */
package com.fenlefen.kps.admin;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectProcessor;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.processorImpl.SecureProcessor;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.io.IOUtils;

/*
 * This class provides backup, restore and migration functions to move data from
 * one store to another. Note: both backup & restore are just a copy between two
 * stores.
 */
public class Admin {
	
	public static void backup(Store srcStore, File file) throws CreateObjectFailure, ObjectExists {
		Trace.debug("Backing up store: " + srcStore.getIdentity() + ", to: " + file.getAbsolutePath());

		// The check runs before anything else, so a backup always starts with a new file.
		if(file.exists()) {
			throw new ObjectExists("Not going to overwrite file at: " + file.getAbsolutePath() + ", remove this file and try again.");
		}
		
		// Taking the source processors off keeps them from changing rows on their way to the file.
		// They are put back even if the copy fails.
		List<ObjectProcessor> processors = removeProcessors(srcStore);
		try {
			Map<String, Object> destStoreConfig = new HashMap<String, Object>();				
			destStoreConfig.put("path", file.getAbsolutePath());
			// The file store reuses the source's "key" config entry; restore later reads the file
			// using the destination's "key" entry.
			destStoreConfig.put("key", srcStore.getConfig().get("key"));
			destStoreConfig.put("pathIsFile", true);
			
			Context destStoreContext = new Context();
			
			// Example: a store whose identity is users gives a backup store named usersbck with
			// the description "backup of: usersbck".
			String id = srcStore.getIdentity()+"bck";
			Store destStore = Factory.createStore("com.fenlefen.kps.storeImpl.StoreImpl", id, "backup of: "+id, srcStore.getType(), destStoreConfig, destStoreContext);
			
			try {
				copy(srcStore, destStore);
			} finally {
				destStore.disconnect();
			}
		} finally {
			restoreProcessors(srcStore, processors);
		}
		
		Trace.debug("Done");
	}	
		
	public static void restore(File srcFile, Store destStore) throws CreateObjectFailure, ObjectExists {
		Trace.debug("Restoring store: " + destStore.getIdentity() + ", from: "+ srcFile.getAbsolutePath());

		// Throws ObjectExists before any processor is touched if the destination already holds
		// rows.
		checkStoreIsEmpty(destStore);
		
		// Disable processors on destination store, so their behavior does not have an affect
		AbstractStore store = (AbstractStore)destStore;
		List<ObjectProcessor> processors = new ArrayList<ObjectProcessor>(store.getProcessors());
		store.getProcessors().clear();				
		try {
			Map<String, Object> srcStoreConfig = new HashMap<String, Object>();				
			srcStoreConfig.put("path", srcFile.getAbsolutePath());
			srcStoreConfig.put("key", destStore.getConfig().get("key"));
			srcStoreConfig.put("pathIsFile", true);
			
			Context srcStoreContext = new Context();		
			// The temporary file store is named "na" and gets a fresh Context rather than the
			// destination's context.
			Store srcStore = Factory.createStore("com.fenlefen.kps.storeImpl.StoreImpl", "na", "na", destStore.getType(), srcStoreConfig, srcStoreContext);

			try {
				copy(srcStore, new NoOpTransform(), destStore);
			} finally {
				srcStore.disconnect();
			}
		} finally {
			store.getProcessors().addAll(processors);
		}
		
		Trace.debug("Done");
	}

	/*
	 * We restore with a new password, this is only use to key and such.
	 * The real password e.g. the admin user, is restored from the data.
	 */
	public static void passphraseChange(File srcFile, String oldpwd, Store destStore) throws CreateObjectFailure, ObjectExists {
		Trace.debug("Restoring store with passphase change: " + destStore.getIdentity() + ", from: "+ srcFile.getAbsolutePath());		

		checkStoreIsEmpty(destStore);
		
		// clone config from the destination store
		Map<String, Object> srcStoreConfig = new HashMap<String, Object>(destStore.getConfig());				
		// The source starts as a copy of the destination's config, so only path and pathIsFile
		// differ between them.
		srcStoreConfig.put("path", srcFile.getAbsolutePath());
		srcStoreConfig.put("pathIsFile", true);
		
		// Only this source context is built from oldpwd; the destination keeps its own context.
		Context srcStoreContext = new Context(oldpwd);		
		Store srcStore = Factory.createStore("com.fenlefen.kps.storeImpl.StoreImpl", "na", "na", destStore.getType(), srcStoreConfig, srcStoreContext);
		
		AbstractStore store = (AbstractStore)srcStore;
		
		// decipher with oldpwd & cipher with newpwd, so remove all processors besides the SecureProcessor
		Iterator<ObjectProcessor> it = store.getProcessors().iterator();
		// The filter runs on the temporary source store only, so nothing has to be put back
		// afterwards. The destination keeps all of its processors.
		while(it.hasNext()) {			
			ObjectProcessor p = it.next();
			if(!(p instanceof SecureProcessor))
				it.remove();
		}		
	
		try {
			copy(srcStore, destStore);
		} finally {
			srcStore.disconnect();		
		}
		Trace.debug("Done");
	}
		
    public static  void migrate(Store srcStore, File scriptFile, Store destStore) throws CreateObjectFailure, ObjectExists {
		Trace.debug("Migrating data from "+srcStore.getIdentity()+", to: "+ destStore.getIdentity());
		Trace.debug("Script file is: "+ scriptFile.getAbsolutePath());
		
		checkStoreIsEmpty(destStore);
		
		// This check comes after the emptiness test, so migrating a non-empty store onto itself
		// reports ObjectExists instead of this error.
		if(destStore.getIdentity().equals(srcStore.getIdentity())) {
			throw new CreateObjectFailure("Source and destination stores are the same.");
		}
		
		// Unlike backup and restore, migration leaves the processors on both stores active.
		copy(srcStore, new ScriptTransform(scriptFile), destStore);
		
		Trace.debug("Done");
	}

	
	public static void drop(Store store) {
		Trace.debug("Dropping store: "+ store.getIdentity());
		store.drop();
		Trace.debug("Done.");
	}
	
	public static void create(Store store) {
		Trace.debug("Creating store: "+ store.getIdentity());
		store.create();
		Trace.debug("Done.");
	}
	
	/*
	 * We are going to use the API for this. Not the most efficient but easy to implement.
	 */
	public static void clear(Store store) {
		Trace.debug("Deleting data from store: "+ store.getIdentity());
		
		List<ObjectProcessor> processors = removeProcessors(store);
		
		Transaction stxn = store.beginTransaction();
		stxn.setAdminMode(); 
		try {
			// All ids are gathered before any delete, so no delete runs while the same transaction
			// is still being iterated.
			List<String> ids = new ArrayList<String>();
			Iterator<Map<String, Object>> it = stxn.iterator();
			while(it.hasNext()) {
				Map<String, Object> o = it.next();
				// The key is stored in its string form, so delete gets a String even for keys that
				// are not strings. A row with no key raises a NullPointerException, which is
				// wrapped below.
				String id = o.get(store.getPrimaryKey()).toString();
				ids.add(id);
			}
			for(String id : ids) {
				stxn.delete(id);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to delete data", e);
		} finally {
			stxn.close();
			restoreProcessors(store, processors);
		}

		Trace.debug("Done.");
	}



	private static interface Transform {
		public Map<String, Object> transform(Map<String, Object> o);
	}

	private static class NoOpTransform implements Transform {

		@Override
		public Map<String, Object> transform(Map<String, Object> o) {
			// Returns the same map instance, so the destination gets the source row unchanged.
			return o;
		}
		
	}
	 /*
	 * Load a jython script and execute its migrate function giving it the
	 * object's map reference as a parameter.
	 * The script should modify the map in place.
	 */
	private static class ScriptTransform extends NoOpTransform {		
		/**
		 * Reads the whole script as UTF-8 and evaluates it once, so its migrate function exists
		 * before any call to transform. A missing jython engine or a failing script stops
		 * construction.
		 */
		public ScriptTransform(File scriptFile) {
			FileInputStream fis = null;
			String script = null;
			
			try {
				fis = new FileInputStream(scriptFile);
				script = IOUtils.toString(fis, "UTF-8");
			} catch (Exception e) {
				throw new RuntimeException("Could not load script", e);
			} finally {
				IOUtils.closeQuietly(fis);
			}
			
            final String ENGINE = "jython";
            ScriptEngineManager mgr = new ScriptEngineManager();
            Trace.debug("Using jython script engine.");
            engine = mgr.getEngineByName(ENGINE);
            
            if (engine == null) {
            	throw new RuntimeException("Failed to load engine of type: "+ ENGINE);
            }

            try {
				engine.eval(script);
			} catch (Exception ex) {
				throw new RuntimeException ("There was a problem initializing the scripting engine with the specifiec script: " + script, ex);
			}	
            
		}

		@Override
		public Map<String, Object> transform(Map<String, Object> o) {			
			Invocable invocableEngine = (Invocable)engine;
			try {				
				// The script's migrate function gets the row map and has to change it in place.
				// Its return value is ignored, and the same map is passed on.
				invocableEngine.invokeFunction("migrate", o);
				
			} catch (Exception e) {
				throw new RuntimeException("Script execution failed", e);
			}
			return o;
		}
		
		ScriptEngine engine =  null;
	}
	
	private static void copy(Store src, Store dest) {
		copy(src, new NoOpTransform(), dest);		
	}
	
	/*
	 * If you are looking for where we translate between different
	 * schema as required by migrate, restore and backup look no further.
	 * We construct a new object and add it to store.
	 */
	private static void copy(Store src, Transform transformer, Store dest) {
		Trace.debug("Copying data in table: " + src.getIdentity() +" to table: " + dest.getIdentity());

		// The Transaction contract says admin mode skips encrypting and hashing private info, so
		// rows are read and written without that step.
		Transaction stxn = src.beginTransaction();
		Transaction dtxn = dest.beginTransaction();

		stxn.setAdminMode();
		dtxn.setAdminMode();
		
		int count = 0;
		try {
			// A failure on any row stops the copy and is rethrown as an unchecked exception; both
			// transactions are closed either way.
			for (Map<String, Object> obj : stxn) {
				Map<String, Object> newo = transformer.transform(obj);
				dtxn.create(newo);
				count++;
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to copy data", e);
		} finally {
			stxn.close();
			dtxn.close();
		}
		
		if(count > 0)
			Trace.debug("Done. "+count + " row(s) copied.");
		else 
			Trace.debug("Done. Source table does not contain any rows.   ");
	}

	
	private static void checkStoreIsEmpty(Store store) throws ObjectExists {
		Transaction txn = store.beginTransaction();		
		try {
			txn.setAdminMode();
			// Only the first row is fetched, and admin mode is set before iterating.
			if(txn.iterator().hasNext()) {
				throw new ObjectExists("Store: " + store.getIdentity() + " contains data, clear this data and try again.");
			}
		} finally {
			txn.close();
		}
	}	
	
	private static List<ObjectProcessor> removeProcessors(Store store) {
		AbstractStore a = (AbstractStore) store;
		// The list is copied before the live one is cleared, because the caller needs the
		// originals for restoreProcessors.
		List<ObjectProcessor> processors = new ArrayList<ObjectProcessor>(a.getProcessors());
		a.getProcessors().clear();
		return processors;
	}
	
	private static void restoreProcessors(Store store, List<ObjectProcessor> processors) {
		AbstractStore s = (AbstractStore) store;
		// Appends the saved processors, in their saved order, to the store's live list.
		s.getProcessors().addAll(processors);
	}
}

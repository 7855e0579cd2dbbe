/*
 * Configures a tree of modules from entity-store data. configure creates and loads one module per
 * child entity, unloads the previous children, configures the new ones recursively, and finally
 * hands this entity's fields to native code as a string map. The children map holds the current
 * set, which unload walks before destroying the native peer.
 */
package com.fenlefen.dwe;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A LoadableModule backed by native code. Child entities are instantiated from their
 * "class" field, falling back to a NativeModule, and configured recursively.
 */
public class NativeModule implements LoadableModule{

	protected long cookie;

	/**
	 * The cookie of the native peer to use when the host hands in none.
	 */
	protected native long defaultCookie();
	
	/**
	 * Child modules keyed by entity PK; the whole map is replaced on each configure.
	 */
	private Map<ESPK, LoadableModule> children = new HashMap<ESPK, LoadableModule>();

  private String type;
	
	public native void configure(Map<String, String[]> m);

	public void load(LoadableModule parent, String type){
    // Stored so that isType can compare against it.
    this.type = type;
		Trace.debug("loading LoadableModule of type " + type);
		loadN(parent, type);
	}
	
	protected native void loadN(com.fenlefen.config.LoadableModule parent, String type);

	protected boolean isType(String type) {
		return type.equals(this.type);
	}
	
	public native void destroy();
	
  /**
   * A child that fails to unload is logged and skipped so the rest still unload, and destroy runs
   * even if the iteration itself throws.
   */
  public void unload(){
		try{
			for(LoadableModule child : children.values()){
				try{
					child.unload();
				} catch (Throwable t){
					Trace.error("failed to unload child " + child + " - " + child.getClass(), t);
				}
			}
		} finally{
			destroy();
		}
	}
	
  public void configure(SolutionPack pack, Entity e) throws EntityStoreException {
    configure(pack,e,null);
  }

  /**
   * When extras is given, it is the map that receives this entity's fields, so callers can
   * pre-seed entries; fields with the same name overwrite them.
   */
  protected void configure(SolutionPack pack, Entity e, Map<String, String[]> extras) throws EntityStoreException {
		EntityStore store = pack.store;
		ESPK key = e.getPK();
		
		Collection<ESPK> childKeys = store.listChildren(key, null);

		Entity [] childEntities = new Entity[childKeys.size()];
		LoadableModule [] childNodes = new LoadableModule[childKeys.size()];
		
		Map<ESPK, LoadableModule> newChildren = new HashMap<ESPK, LoadableModule>();

		Iterator<ESPK> it = childKeys.iterator();
		for( int i = 0; it.hasNext(); i++){
			ESPK childPK = it.next();
			childEntities[i] = store.getEntity(childPK);

			childNodes[i] = null;

			if (childNodes[i] == null) {
				try {
					// Any exception here, such as a missing class, a class that is not a
					// LoadableModule or a failed no-arg construction, falls back to a plain
					// NativeModule.
					Class<? extends LoadableModule> clazz = Class.forName(childEntities[i].getStringValue("class")).asSubclass(LoadableModule.class);
					childNodes[i] = clazz.newInstance();
				}
				catch(Exception cnf) {
					childNodes[i] = new NativeModule();
				}
				// Each child is loaded with its entity's type name and this module as parent
				// before anything is configured.
				childNodes[i].load(this, childEntities[i].getType().getName());
        newChildren.put(childPK,childNodes[i]);
			}
		}
			
    // Old children are unloaded only after every new child has been created and loaded, so an
    // exception above leaves the previous children in place.
    for(LoadableModule child : children.values()){		
			child.unload();
		}
		
		children = newChildren;

    Trace.indentEnter();
		try{
			// The arrays are index-aligned with childKeys; a failure here happens after the swap,
			// so children already holds the new set.
			for (int i = 0; i < childKeys.size(); i++){
        TraceEntity.trace(childEntities[i],5);
				childNodes[i].configure((com.fenlefen.config.ConfigContext) pack, childEntities[i]);
			}
		} finally {
			Trace.indentLeave();
		}

    // This module's own native configuration comes last, after all children are configured.
    configure(entityToMap(pack.store, e, extras));
	}

	/**
	 * Utility method to convert an {@link Entity} to an awkward "all fields and values are Strings" Map.
	 *
	 */
	static Map<String, String[]> entityToMap(EntityStore es, Entity entity, Map<String, String[]> m) throws EntityStoreException {
    // A supplied map is filled in place and returned; absent fields are left out, and a field with
    // no values maps to an empty array.
    if (m == null) m = new HashMap<String, String[]>();
		Collection<String> c = entity.getType().getAllFieldNames();
		for(String fName : c){
			Field f = entity.getField(fName);
			if(f != null){
				Value v[] = f.getValues();
				String [] strings = new String[v.length];
				for(int i = 0; i < v.length; i++) strings[i] = getStringValue(es, v[i], f.getType());
				m.put(fName, strings);
			}
		}
		
		// The entity PK is stored under id, replacing any field of that name.
		String idlist[] = new String[1];
		idlist[0] = entity.getPK().toString(); 
		m.put("id", idlist);
		
		return m;
	}
	
	private static String getStringValue(EntityStore es, Value v, FieldType t) throws EntityStoreException{
		String s = null;
		// Reference values become the referenced PK string, or null for a null or ES_NULL_PK
		// reference. Soft references are resolved through the store first, so a dangling one
		// raises EntityStoreException. Other types return the raw data.
		if(t.isRefType()){
			ESPK espk = v.getRef();
			if(espk != null && ! EntityStore.ES_NULL_PK.equals(espk)) {
        if(t.isSoftRefType()){
					try{
						s = es.getEntity(espk).getPK().toString();
					} catch ( EntityStoreException ese){
						throw new EntityStoreException("Unable to resolve soft-reference for key " + espk, ese);
					}
				}
				else s = espk.toString();
			}
		} else {
			s = v.getData();
		}
		return s;
	}

}

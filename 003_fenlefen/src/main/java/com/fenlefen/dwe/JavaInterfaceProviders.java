/*
 * Maps interfaces to the classes that provide them, built from configuration entities. configure
 * loads the class named by each child entity's "class" field, registers it under every interface
 * it directly declares, and publishes this instance as the static default. findProvider then looks
 * up an interface and returns the provider typed as a subclass of it.
 */
package com.fenlefen.dwe;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class JavaInterfaceProviders implements LoadableModule{

	private Map<Class<?>, Class<?>> repository = new HashMap<Class<?>, Class<?>>();
	
	private static JavaInterfaceProviders defaultInstance;
	
	public static JavaInterfaceProviders getInstance(){
		return defaultInstance;
	}
	
	/**
	 * Throws ClassNotFoundException when nothing is registered for the interface.
	 */
	public <T> Class<? extends T> findProvider(Class<T> required)throws ClassNotFoundException{
		Class<?> provider = repository.get(required);
		if(provider == null) throw new ClassNotFoundException("no registered provider for \"" + required.getName() + "\"");
		return provider.asSubclass(required);
	}
	
	public void configure(SolutionPack pack, Entity object) throws EntityStoreException {

		defaultInstance = this;
		
		EntityStore store = pack.getStore();
		for(ESPK espk : store.listChildren(object.getPK(), null)){
			Entity e = store.getEntity(espk);
			String className = e.getStringValue("class", 0);
			try{
				Class<?> c = Class.forName(className);
				Trace.debug("Class " + c.getName() + " implements interfaces: ");
				Trace.indentEnter();
				try{
					for(Class<?> i : c.getInterfaces()){
						Trace.debug(i.getName());
						// A later class declaring the same interface replaces the earlier entry;
						// interfaces inherited from superclasses are not recorded.
						repository.put(i, c);
					}
				} finally{
					Trace.indentLeave();
				}
			} catch (Throwable ex){
				// Any failure, including class loading or initialisation errors, aborts
				// configuration, and entries registered before it remain in the map.
				throw new EntityStoreException("nested exception creating interface providers", ex);
			}
		}
	}

	public void load(LoadableModule parent, String type) {}

	public void unload() {
		Trace.debug("unloading JavaInterfaceProviders");
	}
}

/*
 * Holds the configured types, stores and store aliases in maps keyed by identity, together with
 * the Context given to each store it creates. createStore builds a ClientStoreImpl after
 * setConfigOnly, and otherwise builds a full store through Factory; either way it registers the
 * result. start does nothing when the model is config-only or the embedded Cassandra server is
 * being upgraded. Otherwise it launches that server for any CassandraStore, initialises the
 * server's schema and then checks all stores for schema changes. shutdown destroys the Cassandra
 * client and then stops the embedded server.
 */
package com.fenlefen.kps;

import com.fenlefen.kps.admin.Schema;
import com.fenlefen.kps.client.ClientStoreImpl;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.kps.storeImpl.cassandra.CassandraSchema;
import com.fenlefen.kps.storeImpl.cassandra.CassandraStore;
import com.fenlefen.kps.storeImpl.cassandra.Server;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/*
 * This class represents the configured state of the data within the PM.
 *
 */
public class Model {
	private Map<String, Type> types;
	private Map<String, Store> stores;
	private Map<String, Store> aliases;

	/**
	 * Set to true by setConfigOnly. It makes createStore build client stubs and makes start return
	 * at once.
	 */
	private boolean configOnly;
	
	private Context context; 

	public Model() {
		clear();
		context = new Context();
		configOnly = false;
	}	

	public Model(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setConfigOnly() {
		configOnly = true;
	}

	public void clear() {
		types = new HashMap<String, Type>();
		stores = new HashMap<String, Store>();
		aliases = new HashMap<String, Store>();
	}

	public Map<String, Type> getTypes() {
		return types;
	}

	public Map<String, Store> getStores() {
		return stores;
	}

	public Map<String, Store> getAliases() {
		return aliases;
	}

	public void addType(Type type) {
		// A type with an identity that is already present replaces the earlier one without any
		// warning.
		types.put(type.getIdentity(), type);
	}

	public void addStore(Store store) {
		getStores().put(store.getIdentity(), store);
	}

	public void addAlias(String alias, Store store) throws BadId {
		Validator.validateAlias(alias);
		// An alias that fails validation throws BadId before anything is stored. A duplicate alias
		// is logged as an error but still replaces the earlier mapping.
		Store previous = getAliases().put(alias, store);
		if(previous != null){
			Trace.error("The alias: " + alias + 
					" is not unique. Aliases must be unique in Group configuration. " +
					"Alias previously pointed to Table: " + previous.getIdentity() + 
					". It now points at: " + store.getIdentity());
		}
	}

	public void createStore(String impl, String identity, String description, Type type, Map<String, Object> properties) throws CreateObjectFailure {
		Store store = null;

		if(configOnly) {
			store = new ClientStoreImpl(impl);
			// Client stubs get only the properties, and null in place of a Context.
			store.init(identity, description, type, properties, null);
		} else {
			store = Factory.createStore(impl, identity, description, type, properties, context);
		}
		addStore(store);
	}

	/**
	 * Start the embedded service and check the stores' schema for changes.
	 */
	public void start() throws CreateObjectFailure, GeneralSecurityException, ObjectNotFound, ObjectExists {
		if(configOnly) {
			return;
		}

		if(Server.isBeingUpgraded()) {
			Trace.info("The embedded Cassandra service is being upgraded. Service will start after correct group configuration is deployed.");
			return;
		}

		startEmbeddedService();
		Schema.checkForChanges(getStores().values());
	}	

	public void shutdown() {
		CassandraStore.destroyCassandraClient();
		Server.stopEmbeddedService();
	}

	private void startEmbeddedService() throws CreateObjectFailure {
		Collection<Store> embeddedStores = getEmbeddedStores();
		if(embeddedStores.isEmpty()){
			return;
		}

		Server.startEmbeddedService();
		if(Server.getInstance() == null){
			// Server could not start.
			return;
		}

		// The schema store is derived from the first embedded store and added to the list, so
		// initSchema covers it too. It is disconnected even if initialisation fails.
		Store store = Schema.createSchemaStore(embeddedStores.iterator().next());
		embeddedStores.add(store);

		try{
			new CassandraSchema().initSchema(null, embeddedStores);
		}finally{
			store.disconnect();
		}
	}

	private Collection<Store> getEmbeddedStores(){
		Collection<Store> result = new ArrayList<Store>();
		for(Store store : getStores().values()){
			// This is an exact class-name match, so subclasses of CassandraStore are not counted
			// as embedded stores.
			if(store.getClass().getName().equals("com.fenlefen.kps.storeImpl.cassandra.CassandraStore")){
				result.add(store);
			}
		}
		return result;
	}
}

/*
 * Builds an in-memory Model of types, stores and aliases from KPS entities held in an entity
 * store. configure records this object as the shared instance and fills a Context with the cipher,
 * a configuration directory and the entity store. It then builds a new Model from that Context and
 * calls load. load walks every KPSPackage under the root entity and loads its types before its
 * stores, because each store looks up its type in the model by package-qualified id. Each store
 * gets an implementation class name and a property map built from its data source, keys,
 * processors and package settings. unload disconnects the stores and shutdown passes through to
 * the model.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.Platform;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.json.Json;
import com.fenlefen.persistence.kps.KPSInterface;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

public class KPS implements LoadableModule, KPSInterface, Platform
{
	/**
	 * Set only by configure. getInstance returns null until some instance has been configured, and
	 * objects built by the constructors are not registered here.
	 */
	private static AtomicReference<KPS> instanceRef;
	
	static
	{
		// Runs once, when the class is initialised, so the resolver is registered before any
		// instance exists.
		Selector.addResolver(new KPSResolver());
		instanceRef = new AtomicReference<KPS>();
	}
	
	public static KPS getInstance()
	{
		return instanceRef.get();
	}
	
	private EntityStore es;

	/**
	 * KPSRoot entity whose KPSPackage children load reads. It is set either by the entity-store
	 * constructor or by configure.
	 */
	private Entity root;
	/**
	 * Starts as an empty Model so the getters work before configure replaces it with one built
	 * from a Context.
	 */
	private Model model = new Model();
	
	public Model getModel() {
		return model;
	}
	
	/**
	 * An unknown alias is logged, and the caller receives null.
	 */
	public Store getStore(String alias) {
		Store result = model.getAliases().get(alias);
		if (result == null) {
			Trace.error("KPS Table with alias: " + alias + " does not exist.");
		}
		return result;
	}
	
	public Set<String> getAliases() {
		return model.getAliases().keySet();
	}
	
	public KPS() throws EntityStoreException{
	}

	/**
	 * Takes the first KPSRoot child in the order listChildren returns. It throws if there is none.
	 * It neither registers the instance nor loads the model.
	 */
	public KPS(EntityStore entityStore) throws EntityStoreException {
		this();
		this.es = entityStore;
		Collection<ESPK> roots = es.listChildren(es.getRootPK(),es.getTypeForName("KPSRoot"));
		
		if(!roots.isEmpty()) {
			root = es.getEntity(roots.iterator().next());
		} else {
			throw new EntityStoreException("KPS ROOT object does not exist in the entity store.");
		}
		
	}
	
	/**
	 * Each disconnect failure is logged and the loop goes on, so one broken store does not leave
	 * the rest connected.
	 */
	public void unload() {
		for (Store store: model.getStores().values()) {
			try {
				store.disconnect();
			} catch (Exception e) {
				Trace.error("Failed to disconnect from store: " + store.getIdentity(), e);
			}
		}
	}

	
	public void load(LoadableModule module, String name) {
    }

	public void shutdown() {
		model.shutdown();
	}
	
	/**
	 * The instance is published before loading. A LoadFailure is only logged, so configure returns
	 * normally and leaves the model empty or partly loaded.
	 */
	public void configure(ConfigContext cfg, Entity ent) throws EntityStoreException {
		instanceRef.set(this);
		es = cfg.getStore();
		root = ent;
		Context context = new Context();
		// A missing cipher is only reported. The null value is still put into the context.
		if (cfg.getCipher() == null) {
			Trace.info("Password cipher is not set!");
		}
		context.get().put("passwordCipher",cfg.getCipher());
		File confDir = new File(Config.getUserConf(), "kps");
		if (confDir.exists() == false) {
			confDir.mkdir();
		}
		context.get().put("confDir", confDir);
		context.get().put("entityStore", es);
		// The model is created after all context entries are in place, so every store it creates
		// can see them.
		model = new Model(context);
		try {
			load();
		} catch (LoadFailure e) {
			Trace.error("Failed to load kps from entity store", e);
		}
	}
	
	/**
	 * Clearing first lets a repeated load replace the previous contents. A failing type or store
	 * is caught and logged inside the helpers, so only package-level errors reach the wrapping
	 * LoadFailure.
	 */
	public void load() throws LoadFailure {
		model.clear();
		Trace.info("Loading KPS configuration.");
		try {
			// iterate through the KPS packages
			Collection<ESPK> packagePKs = es.listChildren(root.getPK(),es.getTypeForName("KPSPackage"));
			for(ESPK packagePK: packagePKs) {
				Entity packageEntity = es.getEntity(packagePK);
				String packageName = packageEntity.getStringValue("name");
				Trace.debug("Loading package: " + packageName);
				Trace.indentEnter();
				loadTypes(packagePK,packageName);
				Trace.indentLeave();
				Trace.indentEnter();
				loadStores(packageEntity);
				Trace.indentLeave();
			}
			// Started once, after every package's types and stores are registered.
			model.start();
		} catch (Exception e) {
			throw new LoadFailure(e);
		}
	}

	/**
	 * Only the first KPSTypeGroup of the package is read. For example, type "Map" with key
	 * "String" and value "Integer" becomes "Map<String,Integer>". Type "List" with only value
	 * "String" becomes "List<String>". With neither key nor value, the type text stays as it is. A
	 * repeated property name keeps the last one listed.
	 */
	private void loadTypes(ESPK packagePK, String packageName) throws UnknownTypeException, EntityStoreException {
		ESPK firstChild = getFirstChild(packagePK,"KPSTypeGroup");
		
		if(firstChild!=null) {
			// iterate through the types
			Collection<ESPK> typePKs = es.listChildren(firstChild,es.getTypeForName("KPSType"));
			for(ESPK typePK: typePKs) {
				Entity entity = es.getEntity(typePK);
				String identity = getId(packageName, entity.getStringValue("name"));
				Trace.debug("Creating type: " + identity);
				try {
					// create the properties map
					Map<String,Object> properties = new HashMap<String,Object>();
					Collection<ESPK> propertyPKs = es.listChildren(typePK,es.getTypeForName("KPSTypeProperty"));
					for(ESPK propertyPK: propertyPKs) {
						Entity e = es.getEntity(propertyPK);
						String ptype = e.getStringValue("type");
						String pkey = e.getStringValue("key");
						String pvalue = e.getStringValue("value");
						if (StringUtils.isNotEmpty(pkey)) {
							ptype += "<" + pkey + "," + pvalue + ">";
						} else if (StringUtils.isNotEmpty(pvalue)) {
							ptype += "<" + pvalue + ">";
						}
						properties.put(e.getStringValue("name"), ptype);
					}
					Type type = Factory.createType(identity,entity.getStringValue("description"), properties);
					model.addType(type);
				} catch (Exception e) {
					Trace.error("Failed to load KPS type: " + identity,e);
				}
			}
		}
	}

	private void loadStores(Entity packageEntity) throws UnknownTypeException, EntityStoreException {
		String packageName = packageEntity.getStringValue("name");
		ESPK firstChild = getFirstChild(packageEntity.getPK(),"KPSStoreGroup");
		if(firstChild!=null) {
			// iterate through the stores
			Collection<ESPK> storePKs = es.listChildren(firstChild,es.getTypeForName("KPSStore"));
			for(ESPK storePK: storePKs) {
				Entity storeEntity = es.getEntity(storePK);
				String identity = getId(packageName, storeEntity.getStringValue("name"));
				Trace.debug("Creating Store: " + identity);
				try {
					// get the store type
					String description = storeEntity.getStringValue("description");
					// The referenced type is qualified with this store's package name. The type
					// must therefore come from the same package, or the lookup yields null and a
					// null type is passed on.
					String typeName = es.getEntity(storeEntity.getReferenceValue("type")).getStringValue("name");
					String typeId = getId(packageName, typeName);
					Type type = model.getTypes().get(typeId);
					
					Entity dataSource = getDataSource(packageEntity, storeEntity);
					String impl = getImpl(storeEntity, dataSource);
					
					// now create the properties map
					Map<String, Object> properties = new HashMap<String, Object>();
					// The helper order matters because later puts replace earlier ones. Developer
					// properties copied in createOtherProperties can replace data-source or key
					// entries, while "package" and "internal" are written last and win.
					createDataSourceProperties(dataSource, properties);
					createKeyProperties(identity, storeEntity, properties);
					createOtherProperties(identity, storeEntity, properties);
					properties.put("package", packageName);
					properties.put("internal",packageEntity.getBooleanValue("internal"));
					createCacheProperty(packageEntity, properties);
					
					// now create the store
					model.createStore(impl, identity, description, type, properties);
					
					// now deal with the alias
					String packageAliasPrefix = packageEntity.getStringValue("alias");
					if (StringUtils.isEmpty(packageAliasPrefix)) {
						packageAliasPrefix = "";
					} 
					for (String alias:storeEntity.getStringValues("aliases")) {
						String fullAlias = packageAliasPrefix + alias;
						// Looks up the store that createStore has just registered under this
						// identity.
						model.addAlias(fullAlias, model.getStores().get(identity));
						Trace.debug("Alias: " + fullAlias + " -> " + identity);
					}	
				} catch (Exception e) {
					// Any failure, including a missing data source or primary key, drops only this
					// store and its aliases.
					Trace.error("Failed to load KPS store: " + identity,e);
				}
			}
		} 
	}

	/**
	 * "cacheName" is added only when the package references a cache entity.
	 */
	private void createCacheProperty(Entity packageEntity,	Map<String, Object> properties) throws EntityStoreException {
		ESPK cachePK = packageEntity.getReferenceValue("cache");
		if (!EntityStore.ES_NULL_PK.equals(cachePK)) {
			Entity cache = es.getEntity(cachePK); 
			properties.put("cacheName", cache.getStringValue("name"));
		} 
	}

	/**
	 * The store's own data source takes precedence over the package's. If neither is set, the
	 * exception makes loadStores skip the store.
	 */
	private Entity getDataSource(Entity packageEntity, Entity storeEntity) throws EntityStoreException {
		ESPK dataSourcePK = storeEntity.getReferenceValue("dataSource");
		if (EntityStore.ES_NULL_PK.equals(dataSourcePK)) {
			dataSourcePK = packageEntity.getReferenceValue("dataSource");
		}
		if (EntityStore.ES_NULL_PK.equals(dataSourcePK)) {
			throw new EntityStoreException("A data source has not been specified for this store or for the store package.");
		}
		
		return es.getEntity(dataSourcePK);
	}

	/**
	 * For example, package "pkg" and name "Users" give "pkg_Users". Types and stores share this
	 * scheme.
	 */
	private String getId(String packageName, String name) {
		return packageName + "_" + name;
	}
	
	/**
	 * The primary-key check reads the map rather than the entity, so a KPSReadWriteStore whose key
	 * is absent or empty is rejected. readKey and indexes are added only if an entry survives the
	 * blank filter.
	 */
	private void createKeyProperties(String identity, Entity storeEntity, Map<String,Object> properties) throws EntityStoreException {
		if( storeEntity.containsKey( "key")){
			String key = storeEntity.getStringValue("key");
			if (StringUtils.isNotEmpty(key)) {
				properties.put("key", key);
			}
		}

		if (storeEntity.getType().getName().equals("KPSReadWriteStore") && StringUtils.isEmpty((String) properties.get("key"))) {
			throw new EntityStoreException("You must specify a primary key for the table: " + identity);
		}
		
		if (storeEntity.containsKey("readKey")) {
			List<String> readKey = getPropertyList(storeEntity,"readKey"); 
			if (!readKey.isEmpty()) {
				properties.put("readKey", readKey);
			}
		}

		if (storeEntity.containsKey("indexes")) {
			List<String> indexes = getPropertyList(storeEntity, "indexes");
			if (!indexes.isEmpty()) {
				properties.put("indexes", indexes);
			}
		}
	}
	
	/**
	 * Collects the KPSProperty children as name-to-value pairs. The loop further down casts each
	 * "processorN" value to a map, so those values must be maps once fromJsonProperties has run.
	 */
	private void createOtherProperties( String identity, Entity storeEntity, Map<String,Object> properties ) throws EntityStoreException {
		Map<String,Object> devProperties = new HashMap<String,Object>();
		Collection<ESPK> propertyPKs = es.listChildren(storeEntity.getPK(),es.getTypeForName("KPSProperty"));
		for(ESPK propertyPK: propertyPKs) {
			Entity e = es.getEntity(propertyPK);
			String name = e.getStringValue("name");
			String value = e.getStringValue("value");
			devProperties.put(name, value);
		}

		Json json = new Json();
		json.fromJsonProperties(devProperties, null);
		
		List<Map<String,Object>> processors = new ArrayList<Map<String,Object>>();
		if (storeEntity.containsKey("autoGenerated")) {
			List<String> autoGenerated = getPropertyList(storeEntity, "autoGenerated"); 
			if (!autoGenerated.isEmpty() )  {
				for (String prop: autoGenerated) {
					Map<String,Object> processor = new HashMap<String,Object>();
					processor.put("className", ImplIds.UUID_GENERATOR);
					processor.put("keyField", prop);
					processors.add(processor);
				}
			}			
		}
		
		
		// Picks up processor0, processor1 and so on, stopping at the first missing index. Each one
		// is removed from the developer properties so the later putAll does not copy it back under
		// its old number.
		int index = 0;
		while( true) {
			String key= "processor" + index;
			Object o = devProperties.get(key); 
			if( o == null) {
				break;
			}
			processors.add((Map<String,Object>)o);
			devProperties.remove(key);
			index++;
		}
		// All listed properties share a single secure processor, added last. Encrypting the
		// primary key is rejected.
		if( storeEntity.containsKey("encrypted")){ //encrypted is an array
			List<String> encrypted = getPropertyList(storeEntity, "encrypted");
	
			if (!encrypted.isEmpty()) {
				String pk = (String) properties.get("key");
				if (StringUtils.isNotEmpty(pk)) {
					for (String enc: encrypted) {
						if (pk.equals(enc)) {
							throw new EntityStoreException("The property: " + pk + " can not be encrypted in table: " + identity + " as it is a primary key.");
						}							
					}						
				}
				Map<String,Object> processor = new HashMap<String,Object>();
				processor.put("className",ImplIds.SECURE_PROCESSOR);
				processor.put("secureProperties", new ArrayList<String>(encrypted));
				processors.add(processor);
			}
		}
		for (index=0; index<processors.size(); index++) {
			Map<String,Object> processor = processors.get(index);
			properties.put("processor"+index,processor);
		}
		properties.putAll(devProperties);
		if( storeEntity.containsKey( "getQuery")) {
			properties.put("getQuery", storeEntity.getStringValue( "getQuery"));
		}
	}
	
	/**
	 * Returns an empty list for a missing attribute. Null, empty and whitespace-only values are
	 * dropped.
	 */
	private List<String> getPropertyList(Entity storeEntity, String propertyName) {
		List<String> result = new ArrayList<String>();
		Collection<String> properties = storeEntity.getStringValues(propertyName);
		if(properties != null) {
			for (String property: properties) {
				if (StringUtils.isNotEmpty(property) && StringUtils.isNotBlank(property)) {
					result.add(property);
				}					
			}					
		}
		return result;
	}
	
	/**
	 * A file source yields a substituted directory path marked as not being a file. A database
	 * source yields the referenced connection's name. A Cassandra source yields its two
	 * consistency levels. Other types add nothing.
	 */
	private void createDataSourceProperties(Entity dataSource, Map<String, Object> properties) {
		String dataSourcetype = dataSource.getType().getName();
		if (dataSourcetype.equals("KPSFileDataSource")) {
			String path = dataSource.getStringValue("directory");
			path = resolve(path);
    		properties.put("path", path);
    		properties.put("pathIsFile", Boolean.FALSE);
		} else if (dataSourcetype.equals("KPSDatabaseDataSource")) {
			// The attribute name "dbConnecton" is used exactly as the entity defines it.
			ESPK dbConnection = dataSource.getReferenceValue("dbConnecton");
			// get the name from connection
			String dbConnectionName  = ((PortableESPK) dbConnection).getFieldValueOfReferencedEntity("name");
			properties.put("dbConnectionName", dbConnectionName);
		} else if (dataSourcetype.equals("KPSCassandraDataSource")) {
			properties.put("readConsistencyLevel", dataSource.getStringValue("readConsistencyLevel"));
			properties.put("writeConsistencyLevel", dataSource.getStringValue("writeConsistencyLevel"));
		}
	}
	
	/**
	 * Read-write stores are mapped by data-source type, and read and certificate stores by store
	 * type. Any other combination, such as a read-write store with an unrecognised source, falls
	 * back to the store entity's own "impl" value.
	 */
	private String getImpl(Entity store, Entity dataSource) {
		String storeType = store.getType().getName();
		if (storeType.equals("KPSReadWriteStore")) {
			String dataSourcetype = dataSource.getType().getName();
			if (dataSourcetype.equals("KPSFileDataSource")) {
	    		return ImplIds.FILE_STORE;
			} else if(dataSourcetype.equals("KPSDatabaseDataSource")) {
				return ImplIds.DB_STORE;
			} else if(dataSourcetype.equals("KPSCassandraDataSource")){
				return ImplIds.EMBEDDED_STORE;
			}
		} else {
			if (storeType.equals("KPSDatabaseReadStore")) {
				return ImplIds.DB_READ_STORE;
			} else if (storeType.equals("KPSCertStore")) {
				return ImplIds.CERT_STORE_WRAPPER;
			}				
		}
		return store.getStringValue("impl");
	}
	
	/**
	 * Returns the first child in listChildren order, or null when the parent has no child of that
	 * type.
	 */
	private ESPK getFirstChild(ESPK parentPK, String type) throws UnknownTypeException, EntityStoreException {
		Collection<ESPK> pks = es.listChildren(parentPK,es.getTypeForName(type));
		Iterator<ESPK> it = pks.iterator();
		if(it.hasNext()) {
			return it.next();
		}
		return null;
	}

	/**
	 * Substitution runs only when the path mentions VDISTDIR or VINSTDIR. Those two names are
	 * resolved through Config and applied by a Selector over the path text, and any other path is
	 * returned unchanged.
	 */
	private String resolve(String result) {
		if (StringUtils.isNotEmpty(result) && (result.contains("VDISTDIR") || result.contains("VINSTDIR"))) {
    		// we need to resolve the path
			Map<String,Object> dictionary = new HashMap<String,Object>();
			dictionary.put("VDISTDIR", Config.getVDirAsString("VDISTDIR"));
			dictionary.put("VINSTDIR", Config.getVDirAsString("VINSTDIR"));
			Selector<String> valueSelector = new Selector<String>(result,String.class);
			result = valueSelector.substitute(new Dictionary.MapAs(dictionary));
		}
		return result;
	}
	
}

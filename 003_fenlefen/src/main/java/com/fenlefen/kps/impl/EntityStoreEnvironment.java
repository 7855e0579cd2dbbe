/*
 * Loads KPS configuration from an entity store under a single KDSRoot entity and can write the
 * in-memory configuration back there. load reads the root's children in a fixed order: types
 * first, then stores, which reference a type, then aliases, which reference a store identity, so
 * each step depends on the one before it. A failure on one item is logged and that item is
 * skipped. In config-only mode, stores become ClientStoreImpl proxies and their implementation
 * class names are remembered for save. Values containing VDISTDIR are substituted on load, and
 * their raw stored forms are kept so save can write them back unchanged.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.EscapeJSON;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Environment;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.SaveFailure;
import com.fenlefen.kps.Service;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.client.ClientStoreImpl;
import com.fenlefen.kps.json.Json;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EntityStoreEnvironment extends AbstractEnvironment implements LoadableModule {
   /**
    * When true, load builds ClientStoreImpl proxies instead of instantiating the configured store
    * classes.
    */
   private boolean configOnly;
   private EntityStore es;
   private Entity root;
   /**
    * Set only by configure; the constructors leave it untouched.
    */
   private static Environment instance;
   private Json json = new Json();
   private PasswordCipher passwordCipher;
   private static Service service;
   /**
    * Implementation class name per store identity. It is filled only in config-only mode, so that
    * save writes the configured class name rather than the proxy's.
    */
   private final Map<String, String> storeImpls = new HashMap<String, String>();
   /**
    * Per store identity, maps a property name to its raw stored string, for each property whose
    * value was changed by resolve.
    */
   private final Map<String, Map<String, String>> unresolvedValues = new HashMap<String, Map<String, String>>();

   public static Environment getInstance() {
      return instance;
   }

   public EntityStoreEnvironment() throws EntityStoreException {
   }

   /**
    * Connects to the store at the given URL and then finds or creates the KDSRoot entity, so that
    * root is set before load or save.
    */
   public EntityStoreEnvironment(String entityStorePath) throws EntityStoreException {
      this();

      es = EntityStoreFactory.getInstance().getEntityStoreForURL(entityStorePath);
      es.connect(entityStorePath, new Properties());
      getKpsRoot();
   }

   /**
    * Uses the given store as it is, without connecting it, and only locates or creates the KDSRoot
    * entity.
    */
   public EntityStoreEnvironment(EntityStore entityStore) throws EntityStoreException  {
      this();

      es = entityStore;
      getKpsRoot();
   }

   public void setConfigOnly() {
      configOnly = true;
   }

   @Override
   public void unload() {
      // Each disconnect failure is logged and the loop continues, so one failing store does not
      // leave the rest connected. Services are not touched and the maps are not cleared.
      for (Store store : getStores().values()) {
         try {
            store.disconnect();
         } catch (Exception e) {
            Trace.error("Failed to disconnect from store: " + store.getIdentity(), e);
         }
      }
   }

   public void load(LoadableModule parent, String entityType) {
   }

   //Service <-> entity store configuration
   public void configure(SolutionPack pack, Entity object) throws EntityStoreException {
      // The static instance is published before loading, so getInstance returns this environment
      // even when load fails. The root is the given entity; it is not located through getKpsRoot.
      instance = this;
      es = pack.getStore();
      root = object;
      passwordCipher = pack.getCipher();
      try {
         // A LoadFailure is only logged, so configure returns normally with whatever was
         // registered before the failure.
         load();
      } catch (LoadFailure e) {
         Trace.error("Failed to load kps from entity store", e);
      }
   }

   public void load() throws LoadFailure  {
      // The registry and both bookkeeping maps are reset so that a reload keeps nothing from
      // earlier runs. The fresh context then gets the entity store and cipher, which createStore
      // passes to each store.
      clear();
      storeImpls.clear();
      unresolvedValues.clear();
      getContext().put("entityStore", es);
      getContext().put("passwordCipher", passwordCipher);

      try {
         /* load types */
         Collection<ESPK> typePKs = es.listChildren(root.getPK(), es.getTypeForName("KDSType"));
         for (ESPK typePK : typePKs) {
            Entity entity = es.getEntity(typePK);
            String identity = entity.getStringValue("identity");
            Trace.debug("Loading KPS type from entity store: " + identity);
            try {
               Map<String, Object> properties = new HashMap<String, Object>();
               Collection<ESPK> propertyPKs = es.listChildren(typePK, es.getTypeForName("KDSProperty"));
               for (ESPK propertyPK : propertyPKs) {
                  Entity e = es.getEntity(propertyPK);
                  // Each property maps a name to its type string, for example
                  // java.util.Map<java.lang.String,java.lang.Long>, which createType parses
                  // through PropertyImpl.
                  properties.put(e.getStringValue("name"), e.getStringValue("type"));
               }
               Type type = createType(identity, entity.getStringValue("description"), properties);
               addType(type);
            } catch (Exception e) {
               Trace.error("Failed to load KPS type: " + identity, e);
            }
         }

         /* load stores */
         Collection<ESPK> storePKs = es.listChildren(root.getPK(), es.getTypeForName("KDSStore"));
         for (ESPK storePK : storePKs) {
            Entity entity = es.getEntity(storePK);
            String identity = entity.getStringValue("identity");
            Trace.debug("Loading KPS store from entity store: " + identity);
            try {
               String impl = entity.getStringValue("impl");
               String description = entity.getStringValue("description");
               // The type reference is followed to its entity's identity and then looked up among
               // the types loaded above. A type that failed or is absent yields null here.
               String typeId = es.getEntity(entity.getReferenceValue("type")).getStringValue("identity");
               Type type = getTypes().get(typeId);
               Map<String, Object> properties = new HashMap<String, Object>();
               Map<String, String> unresolved = new HashMap<String, String>();
               Collection<ESPK> propertyPKs = es.listChildren(storePK, es.getTypeForName("KDSProperty"));
               for (ESPK propertyPK : propertyPKs) {
                  Entity e = es.getEntity(propertyPK);
                  String name = e.getStringValue("name");
                  String raw = e.getStringValue("value");
                  // resolve returns the same string unless the raw value contains VDISTDIR. Only
                  // values that changed have their raw form recorded, keyed by property name, for
                  // save to restore.
                  String value = resolve(raw);
                  if (!value.equals(raw)) {
                     unresolved.put(name, raw);
                  }
                  properties.put(name, value);
               }
               // Converts the JSON text held in each value in place; unresolvedValue relies on
               // this same conversion when it compares values.
               json.fromJsonProperties(properties, null);
               Trace.debug("Creating KPS Store: " + identity);

               Store store = null;
               // In config-only mode the proxy is initialised with a null context and no ids are
               // validated. Otherwise createStore validates the ids and instantiates the
               // configured class.
               if (configOnly) {
                  store = new ClientStoreImpl(impl);
                  store.init(identity, description, type, properties, null);
               } else {
                  store = createStore(impl, identity, description, type, properties);
               }
               // The store is registered under its own identity, so a later store with the same
               // identity replaces the earlier one in the map.
               getStores().put(store.getIdentity(), store);
               unresolvedValues.put(store.getIdentity(), unresolved);
               if (configOnly) {
                  storeImpls.put(store.getIdentity(), impl);
               }
            } catch (Exception e) {
               Trace.error("Failed to load KPS store: " + identity, e);
            }
         }

         /* load aliases */
         Collection<ESPK> aliasPKs = es.listChildren(root.getPK(), es.getTypeForName("KDSAlias"));
         for (ESPK aliasPK : aliasPKs) {
            Entity entity = es.getEntity(aliasPK);
            String alias = entity.getStringValue("alias");
            Trace.debug("Loading KPS alias from entity store: " + alias);
            try {
               // The alias name is validated first. An alias pointing at a missing or failed store
               // raises ObjectNotFound, which is logged, and that alias is skipped.
               Utils.validateId(alias);
               String identity = entity.getStringValue("identity");
               if (getStores().get(identity) == null) {
                  throw new ObjectNotFound("Alias: " + alias + " refers to a store with an identity " +
                          "of: " + identity + ", but this store does not exist or failed to load.");
               }
               getAliases().put(alias, getStores().get(identity));
            } catch (Exception e) {
               Trace.error("Failed to load KPS alias: " + alias, e);
            }
         }

         // A service is created and started only for stores whose runtime class name matches
         // exactly. A failure here is not caught per item: it aborts load as a LoadFailure.
         for (Store store : getStores().values()) {
            // load default cassandra server
            if (store.getClass().getName().equals("com.fenlefen.kps.storeImpl.cassandra.CassandraStore")) {
                Service service = this.createService("com.fenlefen.kps.storeImpl.cassandra.Server",
                        "cassandra-server", "cassandr server", new HashMap<String, Object>());
                getServices().put(service.getIdentity(), service);
            }
        }
      } catch (Exception e) {
         // Covers failures outside the per-item handlers, such as listing children or an unknown
         // entity type name.
         throw new LoadFailure(e);
      }
   }

   public void save() throws SaveFailure  {
      // Replaces the stored kps config with the in-memory one.
      Trace.info("Test mode: Saving new KPS configuration.");

      try {
         /* store the current state */
         for (Store store : getStores().values()) {
            // Every store is checked for a type before anything is deleted, so a typeless store
            // makes save fail with the stored configuration still intact.
            if (store.getType() == null) {
               throw new IllegalStateException("Store has no type: " + store.getIdentity());
            }
         }
         Trace.info("Test mode: deleting old config...");

         BranchPruner pruner = new BranchPruner(es);
         // After pruning, getKpsRoot reuses any remaining KDSRoot or creates a new one, and root
         // is reset to it. Types, then stores, then aliases are written under it.
         pruner.prune(root.getPK());

         Trace.info("Test mode: creating new config...");
         getKpsRoot();

         // Maps each type identity to its new entity key, so the stores written next can reference
         // their type.
         Map<String, ESPK> typeIds = new HashMap<String, ESPK>();
         for (Type type : getTypes().values()) {
            EntityType entityType = es.getTypeForName("KDSType");
            Entity entity = new Entity(entityType);
            entity.setStringField("identity", type.getIdentity());
            entity.setStringField("description", type.getDescription());
            ESPK entityPK = es.addEntity(root.getPK(), entity);
            typeIds.put(type.getIdentity(), entityPK);
            Map<String, Object> properties = type.getProperties();
            for (Map.Entry<String, Object> propertyEntry : properties.entrySet()) {
               entityType = es.getTypeForName("KDSProperty");
               Entity property = new Entity(entityType);
               property.setStringField("name", propertyEntry.getKey());
               // The type string is written to both fields; load reads only "type".
               property.setStringField("type", (String) propertyEntry.getValue());
               property.setStringField("value", (String) propertyEntry.getValue());
               es.addEntity(entityPK, property);
            }
         }

         for (Store store : getStores().values()) {
            EntityType entityType = es.getTypeForName("KDSStore");

            Entity entity = new Entity(entityType);
            entity.setStringField("identity", store.getIdentity());
            entity.setStringField("description", store.getDescription());
            String impl = storeImpls.get(store.getIdentity());
            // A proxy store gets its remembered configured class name. Any other store, or a proxy
            // with no remembered name, gets its runtime class name.
            entity.setStringField("impl", store instanceof ClientStoreImpl && impl != null ? impl : store.getClass().getName());
            // If the store's type identity was not among the types written above, the reference
            // key is null.
            entity.setReferenceField("type", typeIds.get(store.getType().getIdentity()));

            ESPK entityPK = es.addEntity(root.getPK(), entity);
            Map<String, Object> properties = store.getConfig();
            for (Map.Entry<String, Object> propertyEntry : properties.entrySet()) {
               entityType = es.getTypeForName("KDSProperty");
               Entity property = new Entity(entityType);
               property.setStringField("name", propertyEntry.getKey());

               Object value = propertyEntry.getValue();
               String jsonValue = json.toJson(value);
               String unresolved = unresolvedValue(store.getIdentity(), propertyEntry.getKey(), value);
               // The raw stored form is kept only while the current value still equals what that
               // form loads as. An edited value is written as JSON, and its VDISTDIR form is lost.
               property.setStringField("value", unresolved != null ? unresolved : jsonValue);
               es.addEntity(entityPK, property);
            }
         }
         for (Map.Entry<String, Store> entry : getAliases().entrySet()) {
            EntityType entityType = es.getTypeForName("KDSAlias");
            Entity entity = new Entity(entityType);
            entity.setStringField("alias", entry.getKey());
            // Aliases are stored by store identity, which load resolves against the stores loaded
            // before it.
            entity.setStringField("identity", entry.getValue().getIdentity());
            es.addEntity(root.getPK(), entity);
         }
         Trace.info("Test mode: done");
      } catch (Exception e) {
         throw new SaveFailure(e);
      }
   }

   @Override
   public void updateConfigValue(String storeId, String key, Object value) throws SaveFailure {
      try {
         Collection<ESPK> storePKs = es.listChildren(root.getPK(), es.getTypeForName("KDSStore"));
         for (ESPK storePK : storePKs) {
            Entity entity = es.getEntity(storePK);
            String identity = entity.getStringValue("identity");
            if (identity.equals(storeId)) {
               Collection<ESPK> propertyPKs = es.listChildren(storePK, es.getTypeForName("KDSProperty"));
               for (ESPK propertyPK : propertyPKs) {
                  Entity e = es.getEntity(propertyPK);
                  String name = e.getStringValue("name");
                  if (name.equals(key)) {
                     String jsonValue = json.toJson(value);
                     e.setStringField("value", jsonValue);
                     es.updateEntity(e);
                     return;
                  }
               }
            }
         }
         throw new IllegalArgumentException("Unknown store id: " + storeId +", or config key: " + key);
      } catch (Exception e) {
         throw new SaveFailure(e);
      }
   }

   /**
    * Uses the first KDSRoot child of the entity store's root if there is one. Otherwise it adds
    * one with identity "kdsRoot" and re-reads it, so root holds the stored entity.
    */
   private void getKpsRoot() throws UnknownTypeException, EntityStoreException {
      Collection<ESPK> roots = es.listChildren(es.getRootPK(), es.getTypeForName("KDSRoot"));
      if (!roots.isEmpty()) {
          root = es.getEntity(roots.iterator().next());
      } else {
          EntityType entityType = es.getTypeForName("KDSRoot");
          Entity entity = new Entity(entityType);
          entity.setStringField("identity", "kdsRoot");
          root = es.getEntity(es.addEntity(es.getRootPK(), entity));
      }
   }

   // Substitutes VDISTDIR in a value and returns it as a quoted JSON string.
   private String resolve(String result) {
      // Values without VDISTDIR come back as the same string, which is what lets load detect
      // unchanged values with equals.
      if (result.contains("VDISTDIR")) {
         Map<String, Object> dictionary = new HashMap<String, Object>();
         dictionary.put("VDISTDIR", Config.getVDirAsString("VDISTDIR"));
         SelectorString<String> valueSelector = new SelectorString<String>(result, String.class);
         result = valueSelector.substitute(new Dictionary.MapAs(dictionary));
         // Every double quote becomes a space and the ends are trimmed, so a substituted result of
         // "abc" becomes abc before it is escaped and wrapped in quotes again.
         result = result.replace('\"',' ').trim();
         result = EscapeJSON.escape(result);
         result ="\"" + result + "\"";
      }
      return result;
   }

   // Returns the stored form of a property when the value still equals what that form loads as.
   private String unresolvedValue(String storeId, String name, Object value) throws Exception {
      // Returns null when no raw form was recorded for this property or the value is null.
      // Otherwise the raw form is resolved and parsed the same way load does, and the result is
      // compared with the current value.
      Map<String, String> unresolved = unresolvedValues.get(storeId);
      String raw = unresolved == null ? null : unresolved.get(name);
      if (raw == null || value == null) {
         return null;
      }
      Map<String, Object> parsed = new HashMap<String, Object>();
      parsed.put(name, resolve(raw));
      json.fromJsonProperties(parsed, null);
      return value.equals(parsed.get(name)) ? raw : null;
   }

   /**
    * Like createStore, it validates ids and does not register the result, but it builds a
    * ClientStoreImpl proxy with a null context instead of loading the named class.
    */
   public Store createProxyStore(String storeImplId, String identity, String description, Type type, Map<String, Object> config) throws CreateObjectFailure {
      try {
          validateIds(storeImplId, identity, config.keySet());
          Store result = new ClientStoreImpl(storeImplId);
          result.init(identity, description, type, config, null);
          return result;
      } catch (Exception e) {
          throw new CreateObjectFailure("Failed to create store: " + storeImplId, e);
      }
  }
}

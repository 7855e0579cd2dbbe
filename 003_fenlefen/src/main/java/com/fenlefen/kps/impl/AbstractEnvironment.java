/*
 * Holds the in-memory registry of types, stores, aliases and services, each keyed by a string,
 * plus a context map that is handed to every store created here. The factory methods build and
 * initialise objects but do not register them, so callers add them afterwards through the add
 * methods or the live map getters. Stores and services are created by reflection from a class name
 * using its no-argument constructor, and any failure is wrapped in CreateObjectFailure. Subclasses
 * supply the load and save logic and call clear to reset every map before reloading.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.kps.BadId;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Environment;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.Service;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractEnvironment implements Environment {
    /**
     * Types, stores and services are keyed by the object's own identity. Aliases are keyed by a
     * validated extra name and hold the Store object itself, not its identity.
     */
    private Map<String, Type> types;
    private Map<String, Store> stores;
    private Map<String, Store> aliases;
    private Map<String, Service> services;
    private Map<String, Object> context;

    public AbstractEnvironment() {
        clear();
    }

    /**
     * Assigns fresh maps rather than emptying the old ones, so a map obtained earlier from a
     * getter keeps its old contents and is no longer seen by this environment.
     */
    protected void clear() {
        types = new HashMap<String, Type>();
        stores = new HashMap<String, Store>();
        aliases = new HashMap<String, Store>();
        services = new HashMap<String, Service>();
        context = new HashMap<String, Object>();
    }

    /**
     * No-op here; subclasses override it to fill the maps.
     */
    public void load() throws LoadFailure  {
    }

    @Override
    public Type createType(String identity, String description, Map<String, Object> properties)
    throws CreateObjectFailure {
        try {
            // The constructor rejects a bad identity and setProperties rejects bad property names,
            // both as BadId, which is wrapped below. An unsupported type string makes PropertyImpl
            // throw IllegalArgumentException, which is not caught here and reaches the caller
            // unwrapped.
            TypeImpl result = new TypeImpl(identity, description);
            result.setProperties(properties);
            return result;
        } catch (BadId e) {
            throw new CreateObjectFailure("Failed to create type: " + identity, e);
        }
    }

    @Override
    public Store createStore(String storeImplId, String identity, String description, Type type,
            Map<String, Object> config) throws CreateObjectFailure {
        try {
            // The class name, identity and every config key are checked before the class is
            // loaded, so a bad name fails without instantiating anything.
            validateIds(storeImplId, identity, config.keySet());
            Store result = (Store) Class.forName(storeImplId).newInstance();
            // The Context is built from getContext, which subclasses override or fill (for example
            // with the entity store and password cipher) so the store can reach them during init.
            result.init(identity, description, type, config, new Context(getContext()));
            return result;
        } catch (Exception e) {
            throw new CreateObjectFailure("Failed to create store: " + storeImplId, e);
        }
    }

    @Override
    public Service createService(String impl, String identity,
            String description, Map<String, Object> config) throws CreateObjectFailure {
        try {
            Service result = (Service) Class.forName(impl).newInstance();
            result.init(identity, description, config);
            // start runs before initSchema. If initSchema throws, the service is stopped again,
            // any stop failure is attached to the original exception as suppressed, and that
            // exception is rethrown and wrapped below.
            result.start();
            try {
                result.initSchema(this);
            } catch (Exception e) {
                try {
                    result.stop();
                } catch (Exception stopFailure) {
                    e.addSuppressed(stopFailure);
                }
                throw e;
            }
            return result;
        } catch (Exception e) {
            throw new CreateObjectFailure("Failed to create service: " + impl, e);
        }
    }

    /**
     * Returns the live map, so entries put by subclasses are visible to every store created
     * afterwards.
     */
    protected Map<String, Object> getContext() {
        return context;
    }

    /**
     * Like the other getters, this returns the live map; callers such as the loader put into it
     * directly.
     */
    public Map<String, Type> getTypes() {
        return types;
    }

    public Map<String, Store> getStores() {
        return stores;
    }

    public Map<String, Store> getAliases() {
        return aliases;
    }

    public Map<String, Service> getServices() {
        return services;
    }

    @Override
    public void addType(Type type) {
        types.put(type.getIdentity(), type);
    }

    @Override
    public void addStore(Store store) {
        getStores().put(store.getIdentity(), store);
    }

    /**
     * Only the alias is validated. The alias holds the current Store object, so a store later
     * replaced under the same identity is not picked up by the alias.
     */
    @Override
    public void addAlias(String alias, Store store) throws BadId {
        Utils.validateId(alias);
        getAliases().put(alias, store);
    }

    @Override
    public void addService(Service service) {
        getServices().put(service.getIdentity(), service);
    }

    /**
     * Every id is checked with Utils.validateId; the first bad one stops the check with BadId.
     */
    protected void validateIds(String storeImplId, String identity, Set<String> configIds) throws BadId {
        Utils.validateId(storeImplId);
        Utils.validateId(identity);
        for (String id : configIds) {
            Utils.validateId(id);
        }
    }
}

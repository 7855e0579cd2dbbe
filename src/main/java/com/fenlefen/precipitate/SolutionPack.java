package com.fenlefen.precipitate;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.es.ESResourceDAO;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration: an entity store with the cipher of its encrypted fields and a cache of the
 * circuits built from it. Its modules are the children of the root whose type extends
 * "LoadableModule"; each is made from the class its "class" field names (a constant of its type,
 * as a rule), loaded under the given parent and configured from its entity.
 */
public abstract class SolutionPack implements ConfigContext {
    public static final String MODULE_TYPE = "LoadableModule";

    public EntityStore store;
    protected PasswordCipher cipher;
    protected CircuitCache cache;
    protected ResourceRepository resources;
    private final Map<ESPK, LoadableModule> modules = new LinkedHashMap<ESPK, LoadableModule>();
    private List<BoundCircuit> boundCircuits;

    protected SolutionPack(EntityStore store, PasswordCipher cipher, CircuitCache cache) {
        this.store = store;
        this.cipher = cipher;
        this.cache = cache;
    }

    public abstract String getID();

    public EntityStore getStore() {
        return store;
    }

    public PasswordCipher getCipher() {
        return cipher;
    }

    public Circuit getCircuit(ESPK pk) throws EntityStoreException {
        return cache.getCircuit(this, pk);
    }

    public FilterContainerImpl createFilterContainer(Entity filterEntity) throws EntityStoreException {
        return cache.createFilterContainer(this, filterEntity);
    }

    public Entity getEntity(String shorthandKey) throws EntityStoreException {
        return new ShorthandKeyFinder(store).getEntity(shorthandKey);
    }

    public Entity getEntity(ESPK pk) throws EntityStoreException {
        return store.getEntity(pk);
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return cipher.decrypt(data);
    }

    public synchronized ResourceRepository getResourceRepository() {
        if (resources == null) {
            resources = new ResourceRepository();
            resources.init(new ESResourceDAO(store));
        }
        return resources;
    }

    /**
     * The binding of the key (text of a portable or shorthand key), or null if the pack has none.
     */
    public BoundCircuit getBoundCircuit(String key) {
        try {
            String portable = PortableESPK.toPortableKey(store, store.decodePK(key)).toString();
            for (BoundCircuit bc : getBoundCircuits()) {
                if (bc.getBoundCircuitKey().equals(portable))
                    return bc;
            }
            return null;
        } catch (EntityStoreException e) {
            Trace.error("cannot read bound circuit " + key, e);
            return null;
        }
    }

    /**
     * The bindings ("BoundCircuit" entities) of the pack, as read by the last {@link #refresh()}.
     */
    public synchronized Collection<BoundCircuit> getBoundCircuits() {
        if (boundCircuits == null)
            refresh();
        return boundCircuits;
    }

    /**
     * Reads the pack's bindings again from its store.
     */
    public synchronized void refresh() {
        List<BoundCircuit> l = new ArrayList<BoundCircuit>();
        for (Entity e : new ShorthandKeyFinder(store).getEntities("/**/[BoundCircuit]"))
            l.add(new BoundCircuit(this, e));
        boundCircuits = l;
    }

    public String getName() {
        return getID();
    }

    /**
     * The loader that the module classes of this pack come from.
     */
    protected ClassLoader getClassLoader() {
        return SolutionPack.class.getClassLoader();
    }

    /**
     * Unloads the modules loaded before, then loads and configures every module of the pack. A
     * module that fails is logged and left out; the others still load.
     */
    public void loadModules(LoadableModule parent, boolean isLocal) throws EntityStoreException {
        unloadModules();
        List<ESPK> keys;
        try {
            keys = new ArrayList<ESPK>(store.listChildren(store.getRootPK(), store.getTypeForName(MODULE_TYPE)));
        } catch (UnknownTypeException e) {
            Trace.info("no module types in solution pack " + getID());
            return;
        }
        for (ESPK pk : keys) {
            Entity e = store.getEntity(pk);
            String className = e.getStringValue("class");
            try {
                LoadableModule m = Class.forName(className, true, getClassLoader()).asSubclass(LoadableModule.class).getDeclaredConstructor().newInstance();
                Trace.debug("loading module " + className + " for " + e.getType().getName());
                m.load(parent, e.getType().getName());
                modules.put(pk, m);
                m.configure(this, e);
            } catch (Throwable t) {
                Trace.error("cannot load module " + className + " of type " + e.getType().getName(), t);
            }
        }
    }

    /**
     * Unloads the modules in the reverse order of their loading.
     */
    public void unloadModules() {
        List<LoadableModule> l = new ArrayList<LoadableModule>(modules.values());
        modules.clear();
        for (int i = l.size() - 1; i >= 0; i--) {
            try {
                l.get(i).unload();
            } catch (Throwable t) {
                Trace.error("cannot unload module " + l.get(i).getClass().getName(), t);
            }
        }
    }

    /**
     * Builds every circuit ("FilterCircuit" entity) of the pack in its cache, so that faults in
     * them show at load. A circuit that fails is logged.
     */
    public void loadCircuits() throws EntityStoreException {
        try {
            loadCircuits(store.getRootPK(), store.getTypeForName("FilterCircuit").getName());
        } catch (UnknownTypeException e) {
            Trace.debug("no circuit type in solution pack " + getID());
        }
    }

    private void loadCircuits(ESPK pk, String circuitType) throws EntityStoreException {
        for (ESPK child : store.listChildren(pk, null)) {
            Entity e = store.getEntity(child);
            if (e.getType().isA(circuitType)) {
                try {
                    getCircuit(child);
                } catch (Exception ex) {
                    Trace.error("cannot build circuit " + e.getStringValue("name"), ex);
                }
            } else {
                loadCircuits(child, circuitType);
            }
        }
    }

    /**
     * The built circuits go with the cache, which the next {@link ESSolutionPack#setStore} replaces.
     */
    public void unloadCircuits() {
    }
}

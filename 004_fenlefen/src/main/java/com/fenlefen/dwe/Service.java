/*
 * Provides the gateway's single service object, which is backed by the NetService native library.
 * The constructor builds it in a fixed order: it registers expression namespaces, creates the
 * password cipher, connects the entity store, finds solution packs on disk and loads their modules
 * and circuits, then writes a startup audit record. `refresh` and the static `reconfigure` repeat
 * the store and pack loading later, under a read/write lock that readers take through
 * `getReadLock`. Password cipher swaps are reported to registered listeners. Class loaders
 * described by store entities are built on first use and cached.
 */
package com.fenlefen.dwe;

import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.FilterPathTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.Glob;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.fed.assembly.StoreManager;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.jce.JCEProvider;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.mime.Body;
import com.fenlefen.precipitate.CacheFactory;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.store.util.Versioner;
import com.fenlefen.store.util.env.EnvExpand;
import com.fenlefen.store.util.env.EnvExpandEntityStore;
import com.fenlefen.system.PriorityLoader;
import com.fenlefen.trace.Trace;
import com.fenlefen.ws.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Service extends NativeModule {
    /**
     * Holds the current cipher so `getPasswordCipher` can read it without locking. It is replaced
     * only through `setPasswordCipher`.
     */
    private AtomicReference<PasswordCipher> passwordCipher = new AtomicReference<>();
    /**
     * Makes each cipher swap and its listener round one step, so listeners see the replaced
     * ciphers in the order they were swapped.
     */
    private ReentrantLock cipherNotifications = new ReentrantLock();
    public long lastModificationTime = 0L;
    private String secret;
    /**
     * The reconfigure thread takes the write side through `startReconfigAndLock`. Request handling
     * code takes the read side through `getReadLock`, so a reconfigure waits until all readers
     * have finished.
     */
    private final ReadWriteLock reconfigLock = new ReentrantReadWriteLock();
    /**
     * Keeps the write lock taken in `startReconfigAndLock` so that `endReconfigAndUnlock` can
     * release it. A `ReentrantReadWriteLock` write lock belongs to one thread, so both calls must
     * run on the same thread.
     */
    private Lock currentWriteLock;
    /**
     * Cleared at the start of every `refresh` and refilled through `addWSURI` while packs load.
     */
    private Map<String, WebService> wsURIs = new HashMap();
    /**
     * A copy-on-write list lets listeners be added or removed while `notifyListeners` is
     * iterating. Each iteration works on a snapshot.
     */
    private final List<DweServiceListener> listeners = new CopyOnWriteArrayList();
    private static final String procLoc = "/[NetService]name=Service";
    /**
     * Set early in the constructor and cleared by a successful `fini`.
     */
    private static Service onlyInstance;
    private EnvExpandEntityStore store;
    private String esUrl;
    private Properties esProps;
    private Calendar startupTime;
    /**
     * Each loader is stored under both the original key and its portable form; see
     * `getClassLoader`.
     */
    private Map<ESPK, ClassLoader> loaders;
    private String serviceID;
    private String groupID;
    private final String title;
    private final String userName;
    private String serviceName;
    private String groupName;
    private String serviceType;
    private String domainID;
    private Map<ESPK, LoadableModule> loadableModules;
    private FilterPathTracker fpt;
    /**
     * Registered with `Selector` in the constructor so that string values can be converted to
     * `ESPK`.
     */
    SolutionPackModule.ESPKCoercion espkCoercer;
    private ESSolutionPack local;
    /**
     * Fetched lazily from native code by `getLicenseSet`.
     */
    private LicenseSet licenses;

    /**
     * A later registration for the same URI replaces the earlier one.
     */
    public void addWSURI(String uri, WebService ws) {
        this.wsURIs.put(uri, ws);
    }

    /**
     * Returns the live map, so callers see it emptied when `refresh` runs.
     */
    public Map<String, WebService> getWSURIs() {
        return this.wsURIs;
    }

    public void addListener(DweServiceListener listener) {
        Trace.debug("Adding DWE Service listener " + listener.getDescription());
        this.listeners.add(listener);
    }

    public void removeListener(DweServiceListener listener) {
        Trace.debug("Removing DWE Service listener " + listener.getDescription());
        this.listeners.remove(listener);
    }

    /**
     * An exception from one listener is logged, and the remaining listeners are still notified.
     */
    private void notifyListeners(Service.DweServiceNotification n) {
        Trace.debug("Notifying DWE Service listeners on: " + n.getEventName());
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            DweServiceListener each = (DweServiceListener)iterator.next();

            try {
                n.notify(each);
            } catch (Exception ex) {
                Trace.error("Error notifying DWE Service listener " + each.getDescription() + " on event " + n.getEventName(), ex);
            }
        }

    }

    public native boolean isRestricted();

    public native void setDomainCert(Certificate cert);

    /**
     * Returns null before the constructor has run and after `fini` has completed.
     */
    public static Service getInstance() {
        return onlyInstance;
    }

    /**
     * Returns null when no `FilterPathTracker` exists.
     */
    public final CircuitTracker getCircuitTracker(Message m) {
        return (CircuitTracker)(this.fpt != null ? this.fpt.getCircuitTracker(m) : null);
    }

    public ClassLoader getClassLoader(EntityStore store, ESPK pk) throws EntityStoreException {
        return this.getClassLoader(store, pk, Service.class.getClassLoader());
    }

    /**
     * A null key returns `defaultLoader` straight away. Otherwise the method uses the cached
     * loader, or reads the entity and builds a `PriorityLoader` from its `prePath` and `postPath`
     * URLs. The parent is resolved by recursing on the entity's `parent` reference, and that inner
     * call always defaults to Service's own loader rather than the caller's `defaultLoader`. For
     * example, for a chain A→B→null, B gets Service's loader as parent and A gets B's loader.
     */
    public ClassLoader getClassLoader(EntityStore store, ESPK pk, ClassLoader defaultLoader) throws EntityStoreException {
        if (EntityStore.ES_NULL_PK.equals(pk)) {
            return defaultLoader;
        } else {
            Object o = (ClassLoader)this.loaders.get(pk);
            if (o == null) {
                Entity e = store.getEntity(pk);
                if (e == null) {
                    // A missing entity is an error here; the null key case was already handled
                    // above.
                    throw new EntityStoreException("cannot load entity for class loader " + pk);
                }

                ClassLoader parent = this.getClassLoader(store, e.getReferenceValue("parent"), Service.class.getClassLoader());
                List pre = getURLs(e, "prePath");
                List post = getURLs(e, "postPath");
                o = new PriorityLoader(pre, post, pk.toString(), parent);
                Trace.info("create new class loader " + o + " for " + pk);
                // Caching under the portable key as well means a later lookup with either key form
                // returns this same loader instead of building a second one.
                this.loaders.put(PortableESPK.toPortableKey(store, pk), (ClassLoader)o);
                this.loaders.put(pk, (ClassLoader)o);
            }

            return (ClassLoader)o;
        }
    }

    /**
     * Expands each path with the entity's own fields as variables, then glob-expands it into files
     * and converts them to URLs. A missing field gives an empty list. Any failure is logged and
     * also gives an empty list, which drops URLs already collected for earlier paths.
     */
    private static List<URL> getURLs(Entity e, String field) {
        try {
            Collection<String> paths = e.getStringValues(field);
            if (paths != null) {
                Trace.trace(TraceEntity.describeEntity(e), 5);
                List<URL> urls = new ArrayList(paths.size() + 4);
                Iterator pathIterator = paths.iterator();

                while(pathIterator.hasNext()) {
                    String path = (String)pathIterator.next();
                    // `EntityMap` lets `envExpand` resolve `${...}`-style variables from this
                    // entity's fields.
                    List<File> list = Glob.list(com.fenlefen.system.Util.envExpand(path, new EntityMap(e)));
                    Iterator fileIterator = list.iterator();

                    while(fileIterator.hasNext()) {
                        File f = (File)fileIterator.next();
                        Trace.info("add " + f + " to classpath");
                        urls.add(f.toURI().toURL());
                    }
                }

                return urls;
            }
        } catch (Exception err) {
            Trace.error("class path invalid for " + e, err);
        }

        return new ArrayList(4);
    }

    public void initStore(String url) throws EntityStoreException {
        this.initStore(url, false);
    }

    /**
     * Disconnects any previous store before replacing it. When `validateVersion` is true, the
     * stored version must equal the fixed string below, or an `IllegalArgumentException` is
     * thrown. That check runs after the new store is already connected and assigned to
     * `this.store`.
     */
    public void initStore(String url, boolean validateVersion) throws EntityStoreException {
        if (this.store != null) {
            this.store.disconnect();
        }

        this.esUrl = url;
        Trace.info("Attempting to connect to entity store at " + this.esUrl);
        EnvExpand.reload();
        // Hands the wrapper the cipher current at this moment. `hasEnvSettings` reads the
        // federated descriptor file from disk.
        this.store = new EnvExpandEntityStore(EntityStoreFactory.getInstance().getEntityStoreForURL(this.esUrl), this.getPasswordCipher(), this.hasEnvSettings(this.esUrl));
        this.store.connect(this.esUrl, this.esProps);
        if (validateVersion) {
            String esVersion = Versioner.getVersion(this.store);
            if (!"7.6.2".equals(esVersion)) {
                throw new IllegalArgumentException("Version mismatch error: API Gateway has version 7.6.2, new configuration has version " + esVersion);
            }
        }

    }

    /**
     * Listeners receive the replaced cipher, not the new one. On the constructor's call the old
     * value is null and no listeners can be registered yet.
     */
    private void setPasswordCipher(PasswordCipher newCipher) {
        try {
            this.cipherNotifications.lock();
            PasswordCipher oldCipher = this.passwordCipher.getAndSet(newCipher);
            this.notifyListeners(new Service.DweServiceNotification() {
                public void notify(DweServiceListener toNotify) {
                    toNotify.onCipherChanged(oldCipher);
                }

                public String getEventName() {
                    return "Password Cipher Changed";
                }
            });
        } finally {
            this.cipherNotifications.unlock();
        }

    }

    // Checks whether the federated store description contains an EnvSettingsStore
    private boolean hasEnvSettings(String url) {
        try {
            String filename = url.substring("federated:file:///".length());
            File f = new File(URLDecoder.decode(filename, StandardCharsets.UTF_8.name()));
            Trace.debug("Checking for the presence of environment settings in " + f.toString());
            StoreManager sm = new StoreManager();
            try (FileInputStream in = new FileInputStream(f)) {
                sm.load(in);
            }
            // Stops at the first store whose type name is `EnvSettingsStore` and returns true. If
            // the list runs out it returns false, and an `IOException` while reading also gives
            // false.
            Iterator iterator = sm.getStores().iterator();

            Store st;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                st = (Store)iterator.next();
            } while(!st.type.typeName.equals("EnvSettingsStore"));

            Trace.debug("EnvSettingsStore exists - environment settings will be applied");
            return true;
        } catch (IOException ioe) {
            Trace.error(ioe);
            return false;
        }
    }

    /**
     * The order of steps matters. The cipher must exist before `initStore`, because the store
     * wrapper reads it. The store must exist before `refresh`, which builds the local pack from
     * it. When a nonzero cookie is passed, the native `startReconfig`/`endReconfig` pair brackets
     * pack discovery and loading.
     */
    public Service(long cookie, String url, Properties props, String title, String serviceType, String serviceID, String groupID, String serviceName, String groupName, String domainID) throws EntityStoreException, IOException {
        try {
            // The `environment` namespace reads `System.getenv` at lookup time. The `kps`
            // namespace wraps the named KPS store. A failure here is only logged, and construction
            // continues.
            Selector.addGlobalNamespace("environment", new Dictionary() {
                public Object get(String key) {
                    return System.getenv(key);
                }
            });
            Selector.addGlobalNamespace("kps", new Dictionary() {
                public Object get(String key) {
                    return new KPSDictionary(KPS.getInstance().getStore(key));
                }
            });
        } catch (Exception e) {
            Trace.error("cannot initialize KPS subsystem", e);
        }

        this.loaders = new HashMap();
        this.loadableModules = new HashMap();
        // Published before construction finishes, so code reached from `refresh` can already get
        // this object through `getInstance`.
        onlyInstance = this;
        this.esProps = props;
        this.serviceID = serviceID;
        this.serviceType = serviceType;
        this.groupID = groupID;
        this.title = title;
        this.userName = System.getProperty("user.name");
        this.serviceName = serviceName;
        this.groupName = groupName;
        this.domainID = domainID;
        // A zero cookie is replaced by the native default. The later checks test the argument, not
        // the field, so a defaulted cookie skips the reconfig bracket.
        this.cookie = cookie == 0L ? defaultCookie() : cookie;
        this.espkCoercer = new SolutionPackModule.ESPKCoercion();
        Selector.registerConversion(ESPK.class, this.espkCoercer);

        try {
            this.secret = props.getProperty("secret");
            // The cipher is mandatory: any `Throwable` is rethrown as a `RuntimeException` and
            // aborts construction.
            this.setPasswordCipher(new PasswordCipher(this.secret));
        } catch (Throwable e) {
            Trace.fatal("No secret configured: encrypted data in ES not available", e);
            throw new RuntimeException("Failed to create password cipher", e);
        }

        this.fpt = new FilterPathTracker();
        this.initStore(url);
        if (cookie != 0L) {
            this.startReconfig();
        }

        // Searches `VDISTDIR/groups/<groupID>/solutions` first, then `VDISTDIR/solutions`. Packs
        // are stored by ID in that order, so a global pack replaces a group pack that has the same
        // ID.
        File distDir = Config.getVDir("VDISTDIR");
        File groups = new File(distDir, "groups");
        File ownGroup = new File(groups, groupID);
        File groupSolns = new File(ownGroup, "solutions");
        File globalSolns = new File(distDir, "solutions");
        SolutionPackModule.init(new CacheFactory() {
            public CircuitCache getNewCache() {
                return new ServiceCircuitCache();
            }
        }, new File[]{groupSolns, globalSolns});

        try {
            this.refresh();
        } finally {
            // The `finally` block ends the native reconfig even when `refresh` throws.
            if (cookie != 0L) {
                this.endReconfig();
            }

        }

        // Only set once the store and packs have loaded successfully.
        this.startupTime = Calendar.getInstance();

        try {
            // The domain certificate is passed to native code only when one exists. A certificate
            // error aborts construction after the packs are already loaded, so no startup audit
            // record is written.
            TopologyCertificate topologyCertificate = new TopologyCertificate(false);
            X509Certificate domainCert = topologyCertificate.getDomainCertificate();
            if (domainCert != null) {
                this.setDomainCert(domainCert);
            }

            String auditMsg = "API Gateway instance '" + serviceName + "' on group '" + groupName + "' started";
            Map<String, String> auditMeta = new HashMap();
            auditMeta.put("serviceID", serviceID);
            auditMeta.put("groupID", groupID);
            Audit.write(auditMsg, 2, this.userName, "success", "", auditMeta);
        } catch (CertificateException e) {
            throw new RuntimeException("Error with topology certificate.", e);
        }
    }

    public Calendar getStartupTime() {
        return this.startupTime;
    }

    public SolutionPack getLocalPack() {
        return this.local;
    }

    /**
     * Empties `wsURIs` so modules can register again. The existing local pack object is kept and
     * rebound to the current store and cipher with a fresh circuit cache. The local pack comes
     * first in the installed list, and it is the only pack loaded with the `isLocal` flag set to
     * true.
     */
    public void refresh() throws EntityStoreException, IOException {
        this.wsURIs.clear();
        if (this.local == null) {
            this.local = new ESSolutionPack(this.store, this.getPasswordCipher(), new ServiceCircuitCache());
        } else {
            this.local.setStore(this.store, this.getPasswordCipher(), new ServiceCircuitCache());
        }

        SolutionPackModule.setLocal(this.local);
        Iterator iterator = SolutionPackModule.getInstalledPacks(this.local).iterator();

        while(iterator.hasNext()) {
            SolutionPack pack = (SolutionPack)iterator.next();
            pack.loadModules(this, pack == this.local);
            pack.loadCircuits();
        }

    }

    public void finalize() {
        Trace.debug("service finalized");
    }

    /**
     * Disposes the path tracker, then for each pack unloads circuits before modules and
     * disconnects its store. KPS shutdown sits inside the loop, so it is called once per installed
     * pack. Any `Throwable` is logged and audited as a failure; if it happens before
     * `onlyInstance` is cleared, the instance stays published.
     */
    public void fini() {
        Map<String, String> auditMeta = new HashMap();
        auditMeta.put("serviceID", this.serviceID);
        auditMeta.put("groupID", this.groupID);

        try {
            this.fpt.dispose();
            Iterator iterator = SolutionPackModule.getInstalledPacks(this.local).iterator();

            while(iterator.hasNext()) {
                SolutionPack pack = (SolutionPack)iterator.next();
                pack.unloadCircuits();
                pack.unloadModules();
                KPS kps = KPS.getInstance();
                if (kps != null) {
                    kps.shutdown();
                }

                pack.getStore().disconnect();
            }

            onlyInstance = null;
            Trace.debug("unload service object");
            Body.fini();
            Trace.debug("service terminated");
            String auditMsg = "API Gateway instance '" + this.serviceName + "' on group '" + this.groupName + "' stopped";
            Audit.write(auditMsg, 6, this.userName, "success", "", auditMeta);
        } catch (Throwable e) {
            Trace.error("clean shutdown failed", e);
            String auditMsg = "Clean shutdown failed for API Gateway instance '" + this.serviceName + "' on group '" + this.groupName + "'";
            Audit.write(auditMsg, 5, this.userName, "failure", "", auditMeta);
        }

    }

    public PasswordCipher getPasswordCipher() {
        return (PasswordCipher)this.passwordCipher.get();
    }

    /**
     * Builds a new list on each call by scanning every module. `isInstance` also matches
     * subclasses of `clazz`.
     */
    public Iterable<LoadableModule> getLoadableModulesByType(Class<? extends LoadableModule> clazz) {
        List<LoadableModule> modules = new ArrayList();
        Iterator iterator = this.loadableModules.values().iterator();

        while(iterator.hasNext()) {
            LoadableModule module = (LoadableModule)iterator.next();
            if (clazz.isInstance(module)) {
                modules.add(module);
            }
        }

        return modules;
    }

    public LoadableModule getLoadableModule(ESPK key) {
        return (LoadableModule)this.loadableModules.get(key);
    }

    public String getESURL() {
        return this.esUrl;
    }

    public final EntityStore getStore() {
        return this.store;
    }

    public final String getID() {
        return this.serviceID;
    }

    public final String getGroupID() {
        return this.groupID;
    }

    public final String getServiceID() {
        return this.serviceID;
    }

    public String getTitle() {
        return this.title;
    }

    public final String getName() {
        return this.serviceName;
    }

    /**
     * Also updates the event log header when an event logger exists; `setGroupName` does the same
     * for the group.
     */
    public final void setName(String name) {
        this.serviceName = name;
        if (EventLoggers.get() != null) {
            EventLoggers.get().getConfig().getHeader().setServiceName(name);
        }

    }

    public final String getGroupName() {
        return this.groupName;
    }

    public final void setGroupName(String name) {
        this.groupName = name;
        if (EventLoggers.get() != null) {
            EventLoggers.get().getConfig().getHeader().setGroupName(name);
        }

    }

    public final String getType() {
        return this.serviceType;
    }

    public final String getDomainID() {
        return this.domainID;
    }

    public Properties getEsProps() {
        return this.esProps;
    }

    /**
     * Updates three things in order: the stored secret, the cipher (which notifies listeners), and
     * the native passphrase.
     */
    public final void setPassphrase(String secret) throws GeneralSecurityException {
        this.secret = secret;
        this.setPasswordCipher(new PasswordCipher(secret));
        this.setNativePassphrase(secret);
    }

    public final String getPassphrase() {
        return this.secret;
    }

    /**
     * Blocks until every read-lock holder has released, then starts the native reconfig.
     */
    public void startReconfigAndLock() {
        this.currentWriteLock = this.reconfigLock.writeLock();
        this.currentWriteLock.lock();
        Trace.debug("Reconfigure thread acquired write lock");
        this.startReconfig();
    }

    /**
     * Must follow `startReconfigAndLock` on the same thread. The native reconfig ends before the
     * unlock, so readers resume only after it has finished.
     */
    public void endReconfigAndUnlock() {
        this.endReconfig();
        this.currentWriteLock.unlock();
        Trace.debug("Reconfigure thread released write lock");
    }

    public Lock getReadLock() {
        return this.reconfigLock.readLock();
    }

    /**
     * Reconnects to the same store URL and reloads all packs while holding the write lock. The
     * `finally` block releases the lock even when reloading fails. Calling this when no instance
     * exists throws a `NullPointerException`.
     */
    public static final void reconfigure() throws IOException, EntityStoreException {
        Service s = getInstance();
        s.startReconfigAndLock();

        try {
            s.initStore(s.esUrl);
            s.refresh();
        } finally {
            s.endReconfigAndUnlock();
        }

    }

    private static native long defaultCookie();

    public native void updateRemoteHost(Map<String, String[]> hostConfig, Map<String, String[]> hostProps);

    public native void removeRemoteHost(String host);

    public native void addWorkItem(WorkItem item);

    public native void active();

    public native void inactive();

    public native void startReconfig();

    public native void endReconfig();

    public native String fileExtensionToMimeType(String extension);

    public native String getLocalHostName();

    public native void setNativePassphrase(String passphrase);

    /**
     * Caches the first non-null result. A null from native code is requested again on the next
     * call.
     */
    public LicenseSet getLicenseSet() {
        if (this.licenses == null) {
            this.licenses = this.getLicenseSetN();
        }

        return this.licenses;
    }

    private native LicenseSet getLicenseSetN();

    static {
        // Runs once when the class loads, so the native library is present before any native
        // method is called.
        System.loadLibrary("NetService");
        JCEProvider.initialize();
    }

    /**
     * Adapts an `Entity` to the `Map` interface for variable expansion. Only `size`, `isEmpty`,
     * `containsKey`, `get` and `put` read or write the entity. `put` writes the field and returns
     * null instead of the previous value.
     */
    static class EntityMap implements Map<String, String> {
        private Entity entity;

        EntityMap(Entity entity) {
            this.entity = entity;
        }

        public int size() {
            return this.entity.getAllFields().length;
        }

        public boolean isEmpty() {
            return this.size() == 0;
        }

        public boolean containsKey(Object key) {
            try {
                // Any failure during the field lookup counts as the key being absent.
                return this.entity.getField(key.toString()) != null;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean containsValue(Object value) {
            return false;
        }

        public String get(Object key) {
            return this.entity.getStringValue(key.toString());
        }

        public String put(String key, String value) {
            try {
                this.entity.setStringField(key, value);
                return null;
            } catch (EntityStoreException e) {
                throw new RuntimeException("entity schema violation for map interface", e);
            }
        }

        public String remove(Object key) {
            return null;
        }

        public void putAll(Map<? extends String, ? extends String> m) {
            throw new RuntimeException("not implemented");
        }

        public void clear() {
            throw new RuntimeException("not implemented");
        }

        public Set<String> keySet() {
            throw new RuntimeException("not implemented");
        }

        public Collection<String> values() {
            throw new RuntimeException("not implemented");
        }

        public Set<Map.Entry<String, String>> entrySet() {
            throw new RuntimeException("not implemented");
        }
    }

    /**
     * Pairs one listener callback with the event name used in the notification log messages.
     */
    private interface DweServiceNotification {
        void notify(DweServiceListener listener);

        String getEventName();
    }
}

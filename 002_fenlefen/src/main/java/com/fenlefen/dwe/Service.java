/*
 * Hosts the Java half of a native service process and keeps itself as the one shared instance. The
 * constructor registers selector namespaces, builds the password cipher from the pvalue property,
 * and connects an environment-expanding entity store. It then registers core runtime services and
 * loads modules and circuits from every installed solution pack through refresh. Later changes go
 * through reconfigure, which holds a write lock while it reconnects the store and reruns refresh;
 * side threads can take the matching read lock to wait out a reconfiguration. Cipher changes are
 * broadcast to registered listeners, class loaders described by entities are built and cached per
 * key, and fini reverses startup.
 */
package com.fenlefen.dwe;

import com.fenlefen.alert.AlertNotificationService;
import com.fenlefen.api.topology.PassphrasePolicy;
import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.audit.Audit;
import com.fenlefen.audit.EventMap;
import com.fenlefen.audit.IEventMap;
import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.CircuitServiceImpl;
import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.FilterPathTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.apiserver.controller.ApiGatewayOAuthApplicationServiceImpl;
import com.fenlefen.common.apiserver.controller.StoreAccess;
import com.fenlefen.common.apiserver.service.ApiGatewayOAuthApplicationService;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.Glob;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.http.Transaction;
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
import com.fenlefen.groupsettings.GroupSettingsService;
import com.fenlefen.groupsettings.GroupSettingsServiceImpl;
import com.fenlefen.groupsettings.PassphrasePolicyValidator;
import com.fenlefen.jce.JCEProvider;
import com.fenlefen.kps.Platform;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.metrics.eventlog.logger.EventLogger;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.mime.Body;
import com.fenlefen.precipitate.CacheFactory;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.runtime.AlertNotificationServiceImpl;
import com.fenlefen.runtime.HttpPathMatcherServiceImpl;
import com.fenlefen.runtime.LicenseCheckerService;
import com.fenlefen.runtime.ServiceHelperImpl;
import com.fenlefen.runtime.interfaces.CircuitService;
import com.fenlefen.runtime.interfaces.GlobalMetricsMonitor;
import com.fenlefen.runtime.interfaces.HttpPathMatcherService;
import com.fenlefen.runtime.interfaces.LicenseService;
import com.fenlefen.runtime.interfaces.LoopbackConnectionService;
import com.fenlefen.runtime.interfaces.MessageMetricsCompletionListener;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.runtime.interfaces.TrafficMonitorListener;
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
import java.lang.reflect.Method;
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

/**
 *  Native code interface.
 */
public class Service extends NativeModule implements ServiceInfo {
	/**
	 * Current password cipher, always use getPasswordCipher()
	 */
	private AtomicReference<PasswordCipher> passwordCipher = new AtomicReference<PasswordCipher>();
	/**
	 * Serializes cipher swaps with their listener notifications, so two concurrent changes cannot
	 * interleave and each listener sees the old ciphers in swap order.
	 */
	private ReentrantLock cipherNotifications = new ReentrantLock();

	/**
	 * Separates reconfiguration (write lock, taken in startReconfigAndLock) from side threads that
	 * hold the read lock via getReadLock while they use the current configuration.
	 */
	private final ReadWriteLock reconfigLock = new ReentrantReadWriteLock();
	/**
	 * Cleared at the start of every refresh, so it holds only the web services registered while
	 * the current configuration loaded.
	 */
	private Map<String,WebService> wsURIs = new HashMap<String,WebService>();
	private final ServiceHelper serviceHelper = new ServiceHelperImpl();
	private final IEventMap eventMap = EventMap.getInstance();
	/**
	 * Built at field initialization, before the constructor body runs, using a service locator
	 * obtained with the admin role.
	 */
	private final ApiGatewayOAuthApplicationService oAuthApplicationService = new ApiGatewayOAuthApplicationServiceImpl(StoreAccess.internalWithRole("admin").getServiceLocator());
	private final LicenseCheckerService licenseCheckerService = new LicenseCheckerService();
	private final CircuitService circuitService = new CircuitServiceImpl();
	private HttpPathMatcherServiceImpl httpPathMatcher = new HttpPathMatcherServiceImpl();
	private final AlertNotificationService alertNotificationService = new AlertNotificationServiceImpl();
    
	public long lastModificationTime = 0;

	/**
	 * A second registration for the same URI replaces the earlier web service.
	 */
	public void addWSURI(String uri, WebService ws) {
		wsURIs.put(uri, ws);
	}

	/**
	 * Returns the live map, not a copy, so callers see later additions and the clear done by
	 * refresh.
	 */
	public Map<String,WebService> getWSURIs() {
		return wsURIs;
	}
	
	/**
	 * Copy-on-write, so notifyListeners iterates a snapshot: listeners added or removed during a
	 * notification do not affect the pass already under way.
	 */
	private final List<DweServiceListener> listeners = new CopyOnWriteArrayList<DweServiceListener>();
	
	public void addListener(final DweServiceListener listener) {
		Trace.debug("Adding DWE Service listener " + listener.getDescription());
		listeners.add(listener);
	}
	
	public void removeListener(final DweServiceListener listener) {
		Trace.debug("Removing DWE Service listener " + listener.getDescription());
		listeners.remove(listener);
	}
	
	/**
	 * Each listener is called inside its own try block, so an exception from one is logged and the
	 * remaining listeners are still notified.
	 */
	private void notifyListeners(final DweServiceNotification n) {
		Trace.debug("Notifying DWE Service listeners on: " + n.getEventName());
		for (DweServiceListener each : listeners) {
			try {
				n.notify(each);
			} catch (final Exception ex) {
				Trace.error("Error notifying DWE Service listener " + 
							each.getDescription() + " on event " + n.getEventName(), ex);
			}
		}
	}
	
	
    /**
     * Path of this process's own entity, looked up at the end of refresh to configure the native
     * module.
     */
    private static final String procLoc = "/[NetService]name=Service";
    /**
     * Primary instance
     */
    private static Service onlyInstance;

    public native CachedConnection getLoopbackConnection(Protocol proto,Transaction txn, Map<String, Object> headers);
    public native boolean isRestricted();

    /**
     * native interface to change the crypto context
     */
    public native void setDomainCert(Certificate cert);

    /**
     * Get the singular instance of the Service class -- of course there can be only one!
     */
    public static Service getInstance() {
        return onlyInstance;
    }

    /**
     * Returns null while no filter path tracker exists, which is the case until the constructor
     * creates it.
     */
    public final CircuitTracker getCircuitTracker(Message m) {
        if (fpt != null) {
            return fpt.getCircuitTracker(m);
        } else {
            return null;
        }
    }

    /**
     * Uses this class's own loader as the fallback for entities whose key is the null key.
     */
    public ClassLoader getClassLoader(EntityStore store,ESPK pk) throws EntityStoreException {
        return getClassLoader(store,pk,Service.class.getClassLoader());
    }
    /**
     * Resolves a class loader for an entity: the null key yields defaultLoader, otherwise a cached
     * loader or a new one built from the entity's parent, prePath and postPath fields.
     */
    public ClassLoader getClassLoader(EntityStore store,ESPK pk,ClassLoader defaultLoader) throws EntityStoreException {
        if (EntityStore.ES_NULL_PK.equals(pk)) {
            return defaultLoader;
        } else {
            // Cache hits are checked only against the given key; a newly built loader is stored
            // under both its plain and portable keys so either form finds it later.
            ClassLoader cl = loaders.get(pk);
            if (cl == null) {
                // create a new class loader and cache it under both the plain and the portable key
                Entity e = store.getEntity(pk);
                // A key with no entity in the store is an error, not a fallback to the default
                // loader.
                if (e == null) {
                    throw new EntityStoreException("cannot load entity for class loader "+pk);
                }
                // The parent is resolved recursively through the same cache; a parent reference
                // equal to the null key ends the chain at this class's own loader rather than at
                // the caller's defaultLoader.
                ClassLoader parent = getClassLoader(store,e.getReferenceValue("parent"),Service.class.getClassLoader());
                
                List<URL> pre = getURLs(e,"prePath");
                List<URL> post = getURLs(e,"postPath");
                // The pre and post URL lists sit on either side of the parent, and the key's text
                // names the loader in traces.
                cl = new PriorityLoader(pre,post,pk.toString(),parent);
                Trace.info("create new class loader "+cl+" for "+pk);
                loaders.put(PortableESPK.toPortableKey(store,pk),cl);
                loaders.put(pk, cl);
            }
            return cl;
        }
    }

    /**
     * Filled only by getClassLoader; refresh does not clear it, so loaders built for a key stay
     * cached for the life of the instance.
     */
    private Map<ESPK, ClassLoader> loaders;

    /**
     * A unique identifier of this ESP instance
     */
    private String serviceID;

    /**
     * A unique identifier of the group this instance belongs to
     */
    private String groupID;

    /**
     * Set once by the constructor from its title argument.
     */
    private final String title;

    /**
     * Taken from the user.name system property at construction and recorded as the actor in audit
     * entries.
     */
    private final String userName;

    /**
     * Human-friendly name for this instance
     */
    private String serviceName;
    
    /**
     * Human-friendly name for this instance's group
     */
    private String groupName;
    
    
    /**
     * Returned by getType and set only by the constructor.
     */
    private String serviceType;
    
    /**
     * The domain ID (if any) for this instance
     */
    private String domainID;

    /**
     * All LoadableModules indexed by PK
     */
    private Map<ESPK, LoadableModule> loadableModules;

    /**
     * Filter path tracker implementation
     */
    private FilterPathTracker fpt;

    /**
     *  The following static block will be invoked when the Service class is loaded.
     * So by the time an instance of this class is created, the native library has
     * been loaded. 
     */
    static {
        System.loadLibrary("NetService");
        //Initialize the JCEProvider
        JCEProvider.initialize();
    }
    
    /**
     * Lets each event carry both how to call a listener and a name used in the debug and error
     * traces of notifyListeners.
     */
    static private interface DweServiceNotification {
    	public void notify(DweServiceListener l);
    	public String getEventName();
    }

    
    /**
     * Adapts an entity's string fields to the Map interface so that path expansion in getURLs can
     * read the entity's own fields. Only size, isEmpty, containsKey, get and put act on the
     * entity; containsValue and remove always return false and null, and the bulk and view methods
     * throw.
     */
    static class EntityMap implements Map<String,String> {
        private Entity entity;
        EntityMap(Entity entity) {
            this.entity = entity;
        }
        public int size() {
            // Counts every field of the entity, whatever its type.
            return entity.getAllFields().length;
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public boolean containsKey(Object key) {
            try {
                // Any exception from the entity lookup is reported as an absent key rather than
                // thrown.
                return entity.getField(key.toString()) != null;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean containsValue(Object value) {
            return false;
        }

        public String get(Object key) {
            return entity.getStringValue(key.toString());
        }

        /**
         * Writes the field straight into the entity and returns null instead of a previous value;
         * a schema error becomes an unchecked exception.
         */
        public String put(String key, String value) {
            try {
                entity.setStringField(key, value);
            } catch (EntityStoreException e) {
                throw new RuntimeException("entity schema violation for map interface", e);
            }
            return null;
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

        public Set<java.util.Map.Entry<String, String>> entrySet() {
            throw new RuntimeException("not implemented");
        }

    }

    /**
     * Builds class path URLs from a multi-valued string field. Each path is expanded against the
     * entity's fields, then globbed, so one path can contribute several files or none. Any failure
     * is logged and yields an empty list, so a bad path leaves the loader with no URLs from this
     * field rather than aborting loader creation.
     */
    private static List<URL> getURLs(Entity e,String field) {
        try {
            Collection<String> paths = e.getStringValues(field);
            if (paths != null) {
                Trace.trace(TraceEntity.describeEntity(e), 5); 
                // Capacity is the number of paths plus four; globbing can still add more entries,
                // and the list grows as needed.
                List<URL> urls = new ArrayList<URL>(paths.size()+4);
                for (String path : paths) {
                    for (File f : Glob.list(com.fenlefen.system.Util.envExpand(path, new EntityMap(e)))) {
                        Trace.info("add "+f+" to classpath");
                        urls.add(f.toURI().toURL());
                    }
                }
                return urls;
            } else {
                // ensure we do not return an immutable list!
                return new ArrayList<URL>(4); 
            }
        } catch (Exception err) {
            Trace.error("class path invalid for "+e, err);
            return new ArrayList<URL>(4);
        }
    }

    /**
     * Replaced by every initStore call; the previous store is disconnected first.
     */
    private EnvExpandEntityStore store;
    /**
     * entity store URL
     */
    private String esUrl;

    /**
     * Supplies the connection properties for every store connection and the pvalue read once in
     * the constructor.
     */
    private Properties esProps;

    private Calendar startupTime;
    
    /**
     * Connects without the type-version check.
     */
    public void initStore(String url) throws EntityStoreException {
        initStore(url, false);
    }

    /**
     * Connects the Service instance to an entity store
     * @param esUrl URL of the entity the Service instance should connect to
     * @param validateVersion if <code>true</code> checks if the version of the connected entity store matches the version tied to the API Gateway build
     * @throws EntityStoreException
     */
    public void initStore(final String esUrl, boolean validateVersion) throws EntityStoreException {
        // Disconnects the old store before reconnecting, so a failure later in this method leaves
        // store pointing at a disconnected instance.
        if (store != null) {
            store.disconnect();
        }	
        this.esUrl = esUrl;
        Trace.info("Attempting to connect to entity store at " + this.esUrl);

        // Reloads environment values before the new store wrapper is built, so a reconfigure picks
        // up changed settings.
        EnvExpand.reload();
        EntityStore rawStore = EntityStoreFactory.getInstance().getEntityStoreForURL(this.esUrl);
        // Reads the current cipher, so the cipher must be set before the first call; the
        // constructor creates it before calling initStore.
        store = new EnvExpandEntityStore(rawStore, getPasswordCipher(), hasEnvSettings(esUrl));
        store.connect(this.esUrl, this.esProps);
        
        /* check typerepo version against build time version */
        if (validateVersion) {
            // The type version stored in the connected store must equal the version this build
            // expects; on a mismatch the store stays connected and an IllegalArgumentException
            // reports both gateway and type versions.
            String esTypeVersion = Versioner.getTyperepoVersion(store);
            String buildTypeVersion = Versioner.getTyperepoVersionBase("1.40.12");
            if (!buildTypeVersion.equals(esTypeVersion)) {
                String esGatewayVersion = Versioner.getVersion(store);
                String errString = String.format("Version mismatch error: API Gateway has version %s, type version %s, new configuration has version %s, type version %s", "7.7.20240530", 
                             "1.40.12", esGatewayVersion, esTypeVersion);
                throw new IllegalArgumentException(errString); 
            }
        }
    }

    /**
     * getAndSet swaps the cipher atomically, and the returned previous cipher is handed to each
     * listener so it can re-encrypt or compare with the old key.
     */
    private void setPasswordCipher(final PasswordCipher newCipher) {
        try {
            cipherNotifications.lock();
            final PasswordCipher oldCipher = passwordCipher.getAndSet(newCipher);
            notifyListeners(new DweServiceNotification() {
                @Override public void notify(DweServiceListener toNotify) {toNotify.onCipherChanged(oldCipher);}
                @Override public String getEventName() {return "Password Cipher Changed";}
            });
        } finally { cipherNotifications.unlock(); }
    }

    // checks whether the federated store descriptor contains an EnvSettingsStore
    private boolean hasEnvSettings(final String url) {
        try {
            // YAML stores have no federated descriptor to inspect, so environment settings are not
            // applied to them.
            if (url.startsWith("yaml"))
                return false;
            // Every other URL is taken to begin with the federated file prefix; the text after it
            // is URL-decoded as UTF-8, so for example %20 becomes a space, and used as the
            // descriptor file path.
            final String filename = url.substring("federated:file:///".length());
            final File f = new File(URLDecoder.decode(filename, StandardCharsets.UTF_8));
            Trace.debug("Checking for the presence of environment settings in " + f.toString());
            final StoreManager sm = new StoreManager();
            try (FileInputStream in = new FileInputStream(f)) {
                sm.load(in);
            }
            // Stops at the first store whose type is EnvSettingsStore.
            for (Store st : sm.getStores()) {
                if (st.type.typeName.equals("EnvSettingsStore")) {
                    Trace.debug("EnvSettingsStore exists - environment settings will be applied");
                    return true;
                }
            }
            return false;
        } catch (IOException ioe) {
            Trace.error(ioe);
        }
        return false;
    }

    /**
     * Native initialization
     */
    public Service(long cookie, String url, Properties esProps, String title,String serviceType,String serviceID,String groupID,String serviceName, String groupName,String domainID) throws EntityStoreException, IOException {

        // register the environment and KPS selector namespaces
        try {
            // Selector expressions in the environment namespace read process environment
            // variables; an unset variable yields null.
            Selector.addGlobalNamespace("environment", new Dictionary() {
                public Object get(String key) {
                    return System.getenv(key);
                }
            });
            // Each lookup fetches the named KPS store afresh and wraps it, so selectors always see
            // the current store for that name.
            Selector.addGlobalNamespace("kps", new Dictionary() {
                public Object get(String key) {
                    return new KPSDictionary(KPS.getInstance().getStore(key));
                }
            });
        } catch (Exception e) {
            // A failure here is only logged; construction continues without the namespaces.
            Trace.error("cannot initialize KPS subsystem",e);
        }
        
        // Common single initialization
        loaders = new HashMap<ESPK, ClassLoader>();
        loadableModules = new HashMap<ESPK, LoadableModule>();
        // Set before the store is connected so that getInstance returns this object to code run
        // during the rest of construction, such as module loading in refresh.
        onlyInstance = this;
        this.esProps = esProps;
        this.serviceID = serviceID;
        this.serviceType = serviceType;
        this.groupID = groupID;
        this.title = title;
        this.userName = System.getProperty("user.name");
        this.serviceName = serviceName;
        this.groupName = groupName;
        this.domainID = domainID;
        this.cookie = (cookie == 0) ? defaultCookie() : cookie;  // avoid invalid cookies!
        this.espkCoercer = new SolutionPackModule.ESPKCoercion();
        // Lets selector expressions convert values to ESPK through the coercer kept in
        // espkCoercer.
        Selector.registerConversion(ESPK.class, espkCoercer);
        try {
            // A missing pvalue property gives null, whose toCharArray fails; that Throwable is
            // caught, logged as fatal and rethrown, so the instance cannot be created without a
            // cipher.
            pvalue = esProps.getProperty("pvalue");
            // create Password cipher as early as possible
            setPasswordCipher(new PasswordCipher(pvalue.toCharArray()));
        } catch (Throwable e) {
            Trace.fatal("No pvalue configured: encrypted data in ES not available", e);
            throw new RuntimeException("Failed to create password cipher", e);
        }

        // Created before refresh loads circuits, since getCircuitTracker returns null until it
        // exists.
        fpt = new FilterPathTracker();

        initStore(url); 

        // Tests the cookie argument, not the field, so a zero argument replaced by the default
        // cookie does not bracket startup with the native reconfiguration calls.
        if (cookie != 0) {
            startReconfig();
        }
        
        // Solution directories are passed group-specific first, then global.
        File distDir = Config.getVDir("VDISTDIR");
        File groups = new File(distDir,"groups");
        File ownGroup = new File(groups,groupID);
        File groupSolns = new File(ownGroup,"solutions");
        File globalSolns = new File(distDir,"solutions");
        
        // Register the RMI codebase loader
        try {
            // Reflective call into an internal JDK class; if the class or method is absent or the
            // call fails, the error is only logged and startup continues.
            Class<?> clazz = Class.forName("sun.rmi.server.LoaderHandler");
            Method m = clazz.getDeclaredMethod("registerCodebaseLoader", ClassLoader.class); 	
            m.invoke(null, getClass().getClassLoader());
        } catch(Exception e) {
            Trace.error("Could not register RMI class loader", e);
        }

        // Every solution pack gets its circuit caches from this factory, so each new cache is a
        // ServiceCircuitCache.
        SolutionPackModule.init(new CacheFactory() {
            public CircuitCache getNewCache() {
                return new ServiceCircuitCache();
            }
        },new File[]{groupSolns,globalSolns});
        
        try {
            // Core services are registered before refresh so that modules loaded by it can look
            // them up.
            registerCoreServices();
            refresh();
        } finally {
            // The finally block closes the native reconfiguration even when registration or
            // refresh throws, matching the startReconfig call above.
            if (cookie != 0) endReconfig();
        }
        // Set only after refresh succeeds, so getStartupTime returns null while construction is
        // still running.
        startupTime = Calendar.getInstance();
        try {
            // The domain certificate is passed to the native crypto context only when the topology
            // has one; a certificate error aborts construction.
            TopologyCertificate domainTopologyCert = new TopologyCertificate(false);
            X509Certificate domainCertificate = domainTopologyCert.getDomainCertificate();
            if (null != domainCertificate) {
                setDomainCert(domainCertificate);
            }
        } catch (CertificateException e) {
            throw new RuntimeException("Error with topology certificate." , e);
        }

        // Audit entry recording the start, with the service and group IDs attached as metadata.
        String auditMsg = "API Gateway instance '"+serviceName+"' on group '"+groupName+"' started";
        Map<String, String> auditMeta  = new HashMap<String, String>();
        auditMeta.put("serviceID", serviceID);
        auditMeta.put("groupID", groupID);
        Audit.write(auditMsg, 2, userName, "success", "", auditMeta);
    }

	/**
	 * The service helper object is registered under three interfaces, and one group settings
	 * service and one passphrase policy instance are shared by both passphrase validators.
	 */
	private void registerCoreServices() {
		final CoreServiceRegistry serviceRegistry = CoreServiceRegistry.getInstance();
		serviceRegistry.registerService(serviceHelper, ServiceHelper.class);
		serviceRegistry.registerService((LoopbackConnectionService) serviceHelper, LoopbackConnectionService.class);
		serviceRegistry.registerService((MessageMetricsCompletionListener) serviceHelper, MessageMetricsCompletionListener.class);
		serviceRegistry.registerService(eventMap, IEventMap.class);
		serviceRegistry.registerService(oAuthApplicationService, ApiGatewayOAuthApplicationService.class);
		serviceRegistry.registerService(licenseCheckerService, LicenseService.class);
		serviceRegistry.registerService(httpPathMatcher, HttpPathMatcherService.class);
		serviceRegistry.registerService(circuitService, CircuitService.class);
		serviceRegistry.registerService(GlobalMetricsMonitorWrapper.getInstance(), GlobalMetricsMonitor.class);
		serviceRegistry.registerService(TrafficMonitorMessageListener.instance(), TrafficMonitorListener.class);
		serviceRegistry.registerService(EventLoggers.get(), EventLogger.class, false);
		serviceRegistry.registerService(alertNotificationService, AlertNotificationService.class);
		GroupSettingsServiceImpl groupCredentialsService = new GroupSettingsServiceImpl();
		PassphrasePolicy passphrasePolicy = new PassphrasePolicy();
		serviceRegistry.registerService(groupCredentialsService, GroupSettingsService.class);
		serviceRegistry.registerService(passphrasePolicy, PassphrasePolicy.class);
		serviceRegistry.registerService(new PassphrasePolicyValidator.GroupPassphrasePolicyValidator(groupCredentialsService, passphrasePolicy), PassphrasePolicyValidator.GroupPassphrasePolicyValidator.class);
		serviceRegistry.registerService(new PassphrasePolicyValidator.NodeManagerPassphrasePolicyValidator(groupCredentialsService, passphrasePolicy), PassphrasePolicyValidator.NodeManagerPassphrasePolicyValidator.class);
	}

	/**
	 * Unregisters every interface that registerCoreServices registers, the two validators first;
	 * called from fini even when shutdown fails.
	 */
	private void unregisterCoreServices() {
		final CoreServiceRegistry serviceRegistry = CoreServiceRegistry.getInstance();
		serviceRegistry.unregisterService(PassphrasePolicyValidator.GroupPassphrasePolicyValidator.class);
		serviceRegistry.unregisterService(PassphrasePolicyValidator.NodeManagerPassphrasePolicyValidator.class);
		serviceRegistry.unregisterService(PassphrasePolicy.class);
		serviceRegistry.unregisterService(GroupSettingsService.class);
		serviceRegistry.unregisterService(AlertNotificationService.class);
		serviceRegistry.unregisterService(IEventMap.class);
		serviceRegistry.unregisterService(ApiGatewayOAuthApplicationService.class);
		serviceRegistry.unregisterService(LicenseService.class);
		serviceRegistry.unregisterService(HttpPathMatcherService.class);
		serviceRegistry.unregisterService(LoopbackConnectionService.class);
		serviceRegistry.unregisterService(MessageMetricsCompletionListener.class);
		serviceRegistry.unregisterService(ServiceHelper.class);
		serviceRegistry.unregisterService(CircuitService.class);
		serviceRegistry.unregisterService(GlobalMetricsMonitor.class);
		serviceRegistry.unregisterService(TrafficMonitorListener.class);
		serviceRegistry.unregisterService(EventLogger.class);
	}

    private LicenseSet licenses;

    public Calendar getStartupTime()
    {
      return startupTime;
    }

    public SolutionPack getLocalPack() {
        return local;
    }

    /**
     * Rebuilds the loaded configuration from the current store. The local pack is created once and
     * afterwards rebound to the new store with a fresh circuit cache. Each installed pack loads
     * its modules, told whether it is the local one, before its circuits, then the process entity
     * configures the native side.
     */
    public void refresh() throws EntityStoreException,IOException {
        wsURIs.clear();
        
        if (local == null) {
            local = new ESSolutionPack(store,getPasswordCipher(),new ServiceCircuitCache());
        } else {
            local.setStore(store,getPasswordCipher(),new ServiceCircuitCache());
        }
        SolutionPackModule.setLocal(local);
        for (SolutionPack pack : SolutionPackModule.getInstalledPacks(local)) {
            pack.loadModules(this,pack == local);
            pack.loadCircuits();
        }
        // The process's own entity configures this native module and, through it, its children.
        Entity self = local.getEntity(procLoc);
        if (self != null) {
            configure(local, self);
        }
    }

    @Override
    public void finalize() {
        Trace.debug("service finalized");
    }

    /**
     * Shut down this Java runtime. Circuits and modules of all installed solution packs
     * are unloaded, KPS is shut down and the entity stores are disconnected.
     */
    public void fini() {
        // Built before the try block so that both the success and the failure audit entries carry
        // the same IDs.
        HashMap<String, String> auditMeta  = new HashMap<String, String>();
        auditMeta.put("serviceID", serviceID);
        auditMeta.put("groupID", groupID);

        try {
            // Disposed first so no circuit tracking continues while packs unload.
            fpt.dispose();

            for (SolutionPack pack : SolutionPackModule.getInstalledPacks(local)) {
                pack.unloadCircuits();
                // Circuits are unloaded before modules, and the pack's store is disconnected only
                // after both.
                pack.unloadModules();

                // Shut down KPS
                Platform kps = (Platform)KPS.getInstance();
                if (kps != null) {
                    kps.shutdown();
                }

                pack.getStore().disconnect();
            }
            // finally null the onlyInstance
            onlyInstance = null; 
            Trace.debug("unload service object");
            // Runs after the shared instance is cleared and all packs are unloaded.
            Body.fini();
            Trace.debug("service terminated");

            String auditMsg = "API Gateway instance '"+serviceName+"' on group '"+groupName+"' stopped";
            Audit.write(auditMsg, 6, userName, "success", "", auditMeta);
        } catch (Throwable e) {
            Trace.error("clean shutdown failed", e);

            String auditMsg = "Clean shutdown failed for API Gateway instance '"+serviceName+"' on group '"+groupName+"'";
            Audit.write(auditMsg, 5, userName, "failure", "", auditMeta);
        } finally {
            unregisterCoreServices();
        }
    }

    /**
     * Read atomically, so callers always get a complete cipher, either before or after a
     * concurrent change.
     */
    public PasswordCipher getPasswordCipher() {
        return passwordCipher.get();
    }

    /**
     * Returns a new list on each call, holding every module that is an instance of the given type
     * or a subtype, in HashMap iteration order.
     */
    public Iterable<LoadableModule> getLoadableModulesByType(Class<? extends LoadableModule> clazz) {
        List<LoadableModule> modules = new ArrayList<LoadableModule>();
        for (LoadableModule module : loadableModules.values()) {
            if (clazz.isInstance(module)) {
                modules.add(module);
            }
            }
        return modules;
    }

    /**
     * Returns null when no module is registered for the key.
     */
    public LoadableModule getLoadableModule(ESPK key) {
        return loadableModules.get(key);
    }

    public String getESURL() {
        return esUrl;
    }
    
    /**
    *  Returns the entity store
    */
    public final EntityStore getStore(){
        return store;
    }

    public final String getID() {
        return serviceID;
    }

    public final String getGroupID() {
        return groupID;
    }

    public final   String getServiceID() {
        return serviceID;
    }

    /**
     * The host name comes from the native side on every call.
     */
    public final String getHostName() {
        return getLocalHostName();
    }

    public String getTitle() {
        return title;
    }

    public final String getName() {
        return serviceName;
    }

    public final void setName(String name) {
        this.serviceName = name;
        // The event logger header is updated only when one is configured.
        if (EventLoggers.get().getConfig().getHeader() != null){
            EventLoggers.get().getConfig().getHeader().setServiceName(name);
        }
    }

    public final String getGroupName() {
        return groupName;
    }

    public final void setGroupName(String name) {
        this.groupName = name;
        // As in setName, the group name in the event logger header changes only when a header
        // exists.
        if (EventLoggers.get().getConfig().getHeader() != null){
            EventLoggers.get().getConfig().getHeader().setGroupName(name);
        }
    }

    public final String getType() {
        return serviceType;
    }

    public final String getDomainID() {
        return domainID;
    }

    public Properties getEsProps() {
        return esProps;
    }
    
    private String pvalue;

    /**
     * Set both the ES and native passphrase
     * 
     * @param pv the new passphrase
     * @throws GeneralSecurityException if creating the password cipher fails
     */
    public final void setPassphrase(String pv) throws GeneralSecurityException {
        // Updates the stored passphrase, then the Java cipher with its listener notifications,
        // then the native passphrase, in that order.
        this.pvalue =pv;
        setPasswordCipher(new PasswordCipher(pv.toCharArray()));
        setNativePassphrase(pv);
    }
    
    public final String getPassphrase() {
        return pvalue;
    }
    
    // To synchronize the reconfiguration code with side-threads
    private Lock currentWriteLock;

    /**
     * Blocks until every read-lock holder releases, then begins the native reconfiguration; the
     * lock is kept in a field so endReconfigAndUnlock can release it.
     */
    public void startReconfigAndLock() {
        currentWriteLock = reconfigLock.writeLock();
        currentWriteLock.lock();
        Trace.debug("Reconfigure thread acquired write lock");
        startReconfig();
    }
    /**
     * Must run on the thread that called startReconfigAndLock, since a write lock of a
     * ReentrantReadWriteLock can only be released by its owner.
     */
    public void endReconfigAndUnlock() {
        endReconfig();
        currentWriteLock.unlock();
        Trace.debug("Reconfigure thread released write lock");
    }

    /**
     * Side threads hold this lock while using the configuration; startReconfigAndLock waits for
     * them, and no reconfiguration starts while it is held.
     */
    public Lock getReadLock() {
        return reconfigLock.readLock();
    }

    /**
     * Reconnects the running instance to its entity store and reloads all solution packs
     * while holding the reconfiguration write lock.
     */
    public static final void reconfigure() throws IOException, EntityStoreException {
        // Needs a live instance; after fini getInstance returns null.
        Service s = getInstance();
        s.startReconfigAndLock();
        try {
            // Reconnects to the URL used by the last initStore call, without the version check,
            // then reloads everything.
            s.initStore(s.esUrl);
            s.refresh();
        } finally {
            s.endReconfigAndUnlock();
        }
    }

    public native void updateRemoteHost(Map<String,String[]> hprops, Map<String,String[]> addresses, List<Map<String,String[]>>targets, Map<String,String[]> headers, List<Map<String,String[]>> backends);

    public native void removeRemoteHost(String host);

    public native void addWorkItem(WorkItem wi);

    public native void active();

    public native void inactive();

    /**
     * Paired with endReconfig; the constructor and startReconfigAndLock both issue the pair.
     */
    public native void startReconfig();

    public native void endReconfig();

    public native String fileExtensionToMimeType(String extension);

    public native String getLocalHostName();

    public native void setNativePassphrase(String pvalue);

    /**
     * Fetched from the native side on first use and cached; a null result is fetched again on the
     * next call.
     */
    public LicenseSet getLicenseSet() {
        if (licenses == null) {
            licenses = getLicenseSetN();
        }
        return licenses;
    }
    private native LicenseSet getLicenseSetN();

    /**
     * Registered with Selector in the constructor for ESPK conversions.
     */
    SolutionPackModule.ESPKCoercion espkCoercer;
    /**
     * Created by the first refresh and rebound to each new store by later refreshes.
     */
    private ESSolutionPack local;

}

package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.FilterPathTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.impl.EntityStoreEnvironment;
import com.fenlefen.mime.Body;
import com.fenlefen.precipitate.CacheFactory;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.store.util.env.EnvExpand;
import com.fenlefen.store.util.env.EnvExpandEntityStore;
import com.fenlefen.system.Glob;
import com.fenlefen.system.PriorityLoader;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide service object backed by native code. The constructor registers it as the instance
 * returned by getInstance, and fini clears it again.
 */
public class Service extends NativeModule
{    
  public long lastModificationTime = 0L;
  public PasswordCipher  passwordCipher;

  private String secret;
  
  /**
   * Reconfiguration holds the write side of this lock. Read locks from getReadLock therefore wait
   * while a reconfiguration runs.
   */
  private final ReadWriteLock reconfigLock = new ReentrantReadWriteLock();
  /**
   * Keeps the write lock taken in startReconfigAndLock so that endReconfigAndUnlock releases the
   * same lock.
   */
  private Lock currentWriteLock;

  private static final String procLoc  = "/[NetService]name=Service";

  /**
   * <code>getInstance</code>: returns the only instance of this object
   *
   * @return a <code>Service</code> value
   */
  public static Service getInstance()
  {
    // This is null until the constructor has run, and null again after fini.
    return onlyInstance;
  }

  /**
   * <code>getCircuitTracker</code>: return the <code>CircuitTracker</code>
   * (if any) which is calling the given <code>Message</code>
   *
   * @param m a <code>Message</code> value
   * @return a <code>CircuitTracker</code> value
   */
  public final CircuitTracker getCircuitTracker(Message m)
  {
    // fpt is assigned in the constructor, so a call made before then returns null.
    if (fpt != null) 
    {
      return fpt.getCircuitTracker(m);
    }
    return null;
  }

  /**
   * <code>getClassLoader</code>: returns a <code>ClassLoader</code> object
   * initialized with the entity store or solution pack denoted by
   * <code>pk</code>.
   *
   * @param store an <code>EntityStore</code> value
   * @param pk an <code>ESPK</code> value
   */
  public ClassLoader getClassLoader(EntityStore store, ESPK pk) throws 
    EntityStoreException
  {
    // The null key ends the recursion over "parent" references, and the root loader is the one
    // that loaded this class.
    if (EntityStore.ES_NULL_PK.equals(pk)) return Service.class.getClassLoader();
    // Loaders are cached per key, so each class loader entity gets one loader and its classes are
    // defined once.
    Object o = loaders.get(pk);
    if (o == null)
    {
      Entity e = store.getEntity(pk);
      if (e == null) throw new EntityStoreException("cannot load entity for class loader "+pk);
      // The parent chain is built depth-first, up to the null key.
      ClassLoader parent = getClassLoader(store, e.getReferenceValue("parent"));
      List<URL> pre = getURLs(e, "prePath");
      List<URL> post = getURLs(e, "postPath");
      o = new PriorityLoader(pre, post, ((Object)pk).toString(), parent);
      Trace.info("create new class loader "+o+" for "+pk);
      // The loader is stored under both the portable key and the store key, so a lookup with
      // either form finds the same loader.
      loaders.put(PortableESPK.toPortableKey(store, pk), (ClassLoader) o);
      loaders.put(pk, (ClassLoader) o);
    }
    return (ClassLoader) o;
  }

  /**
   * Map view over an entity's string fields. It is handed to envExpand in getURLs so that
   * expansions can read entity values.
   */
  static class EntityMap implements Map<String,String>
  {
    private Entity entity;
    EntityMap(Entity entity)
    {
      this.entity = entity;
    }

    public int size()
    {
      return entity.getAllFields().length;
    }
    public boolean isEmpty()
    {
      return size() == 0;
    }
    /**
     * Any error during the field lookup counts as the key being absent.
     */
    public boolean containsKey(Object key)
    {
      try
      {
        return entity.getField(key.toString()) != null;
      }
      catch (Exception e)
      {
        return false;
      }
    }
    public boolean containsValue(Object value)
    {
      // TODO: implement containsValue
      return false;
    }
    public String get(Object key)
    {
      return entity.getStringValue(key.toString());
    }
    /**
     * Writes through to the entity and always returns null instead of the previous value. Schema
     * errors become unchecked because Map.put cannot throw checked exceptions.
     */
    public String put(String key, String value)
    {
      try
      {
        entity.setStringField(key, value);
      }
      catch(EntityStoreException esx)
      {
        throw new RuntimeException("entity schema violation for map interface", esx);
      }
      return null;
    }
    public String remove(Object key)
    {
      // TODO: implement remove
      return null;
    }
    public void putAll(Map<? extends String,? extends String> m)
    {
      // TODO: implement putAll
      throw new RuntimeException("not implemented");
    }
    public void clear() 
    {
      // TODO: implement clear
      throw new RuntimeException("not implemented");
    }
    public Set<String> keySet()
    {
      // TODO: implement keySet
      throw new RuntimeException("not implemented");
    }
    public Collection<String> values()
    {
      throw new RuntimeException("not implemented");
    }
    public Set<Map.Entry<String, String>> entrySet()
    {
      // TODO: implement entrySet
      throw new RuntimeException("not implemented");
    }
  }

  /**
   * <code>getURLs</code>: get a list of <code>URL</code> entries to be
   * used by a <code>{@link com.fenlefen.system.PriorityLoader}</code>, given a
   * source entity. Environment variable and entity entries are replaced
   * (see {@link com.fenlefen.system.Util#envExpand} for details).
   *
   * @param e an <code>Entity</code> to be used as the defining context for
   * environment variables
   * @param field a <code>String</code> telling which field to read. This field
   * should contain strings
   * @return a <code>List[URL]</code> value telling the classpath
   */
  private static List<URL> getURLs(Entity e, String field)
  {
    // Any failure, such as an expansion error or a bad URL, is logged and gives an empty list. The
    // loader is then built without these entries instead of failing.
    try
    {
      Collection<String> paths = e.getStringValues(field);
      if (paths != null)
      {
        TraceEntity.trace(e, 5);
        // The capacity is only a hint, because each path may glob to zero or many files.
        List<URL> urls = new ArrayList<URL>(paths.size() + 4);
        for (String path : paths)
        {
          // Each entry is expanded against the entity first and then treated as a glob, so one
          // entry can add several files.
          for (File f : Glob.list(com.fenlefen.system.Util.envExpand(path, new EntityMap(e))))
          {
            Trace.info("add "+f+" to classpath");
            urls.add(f.toURI().toURL());
          }
        }
        return urls;
      }
    }
    catch (Exception err)
    {
      Trace.error("class path invalid for "+e, err);
    }
    // Reached both when the field is absent and after an error.
    return new ArrayList<URL>(4);
  }

  private Map<ESPK, ClassLoader> loaders;
  private Map<ESPK, LoadableModule> loadableModules;

  /**
   * Instantiates the module class named by the entity's "class" field, inside the class loader the
   * entity references.
   */
  private static LoadableModule loadModule(LoadableModule parent, EntityStore store, Entity e) throws EntityStoreException
  {
    String className = e.getStringValue("class");
    try
    {
      Thread me = Thread.currentThread();
      ClassLoader old = me.getContextClassLoader();
      // Before the singleton exists, the caller's current context loader is used.
      ClassLoader priority = getInstance() != null ? getInstance().getClassLoader(store, e.getReferenceValue("classloader")) : old;
      Trace.debug("Loadable module " + className + ", loading with classloader: " + priority.toString());
      // The context loader is switched during class initialisation and load(). The finally block
      // restores it even when loading fails.
      me.setContextClassLoader(priority);
      try
      {
        // asSubclass throws ClassCastException when the class is not a LoadableModule, and that
        // case is mapped below.
        Class<? extends LoadableModule> c = Class.forName(className, true, priority).asSubclass(LoadableModule.class);
        LoadableModule l = c.newInstance();
        l.load(parent, e.getType().getName());
        return l;
      }
      finally
      {
        me.setContextClassLoader(old);
      }
    }
    catch (InstantiationException ie)
    {
      throw new EntityStoreException("cannot instantiate "+className, ie);
    }
    catch (ClassNotFoundException cnf)
    {
      throw new EntityStoreException("no class "+className, cnf);
    }
    catch (IllegalAccessException ia)
    {
      throw new EntityStoreException("illegal access"+className, ia);
    }
    catch (ClassCastException cc)
    {
      throw new EntityStoreException("class "+className+" does not implement \"LoadableModule\"", cc);
    }
  }

  /**
   * <code>initStore</code>: initialize entity store.
   *
   * @param url a <code>String</code> value
   * @exception EntityStoreException if an error occurs
   */
  public void initStore(String url) throws EntityStoreException
  {
    // The previous store is disconnected before being replaced.
    if (store != null)
    {
      store.disconnect();
    }
    esUrl = url;
    Trace.info("Attempting to connect to entity store at "+esUrl);
    // Environment data is reloaded first, so the new store sees current values.
    EnvExpand.reload();
    // The wrapper receives passwordCipher and connect below uses esProps, so both must be assigned
    // before this call.
    store = new EnvExpandEntityStore(EntityStoreFactory.getInstance().getEntityStoreForURL(esUrl), passwordCipher);
    store.connect(esUrl, esProps);
  }

  /**
   * <code>Service</code>: init object. These fields are passed through from the
   * native side and stored in this object.
   *
   * @param cookie a <code>long</code> value
   * @param url a <code>String</code> value
   * @param props a <code>Properties</code> value
   * @param serviceID a <code>String</code> value
   * @param serviceName a <code>String</code> value
   * @param groupName a <code>String</code> value
   * @param domainID a <code>String</code> value
   * @exception EntityStoreException if an error occurs
   * @exception IOException if an error occurs
   */
  public Service(long cookie, String url, Properties props, String title, String serviceType, String serviceID,
    String groupID, String serviceName, String groupName, String domainID)
    throws EntityStoreException, IOException
  {
    // A failure to register the selector namespaces is only logged, and construction continues.
    try
    {
      SelectorString.addGlobalNamespace("environment", new Dictionary()
      {
        public Object get(String key)
        {
          return System.getenv(key);
        }
      });
      SelectorString.addGlobalNamespace("kps", new Dictionary() 
      {
        public Object get(String key)
        {
          // Each lookup builds a new dictionary over the store aliased by the key.
          return new KPSDictionary((Store) EntityStoreEnvironment.getInstance().getAliases().get(key));
        }
      });
    }
    catch (Exception e)
    {
      Trace.error("cannot initialize KPS subsystem", e);
    }
    loaders = new HashMap<ESPK, ClassLoader>();
    loadableModules = new HashMap<ESPK, LoadableModule>();
    espkCoercer = new SolutionPackModule.ESPKCoercion(null);
    SelectorString.registerConversion(ESPK.class, espkCoercer);
    // Published early because loadModule reaches getClassLoader through getInstance while refresh
    // runs below.
    onlyInstance = this;
    esProps = props;
    this.serviceID = serviceID;
    this.serviceType = serviceType;
    this.groupID = groupID;
    this.title = title;
    this.serviceName = serviceName;
    this.groupName = groupName;
    this.domainID = domainID;
    // A zero cookie marks the initial creation and is replaced by the native default. The original
    // argument still decides the reconfig calls below.
    this.cookie = cookie == 0 ? defaultCookie() : cookie;
    espkCoercer = new SolutionPackModule.ESPKCoercion(null);
    try
    {
      // If building the cipher throws, passwordCipher stays unset and startup continues.
      secret = props.getProperty("secret");
      passwordCipher = new PasswordCipher(secret);
    }
    catch (Exception e)
    {
      Trace.fatal("No secret configured: encrypted data in ES not available");
    }
    fpt = new FilterPathTracker();
    initStore(url);

    //only start a reconfig cycle if this is not the initial creation.
    if(cookie != 0){
      startReconfig();
    }

    File distDir        = Config.getVDir("VDISTDIR");
    File groups         = new File(distDir, "groups");

    File ownGroup       = new File(groups, groupID);
    File groupSolns     = new File(ownGroup, "solutions");
    File globalSolns    = new File(distDir, "solutions");
    // Group packs are scanned before global ones, and packs are keyed by ID. A global pack with
    // the same ID as a group pack therefore replaces it.
    SolutionPackModule.init(new CacheFactory()
    {
      public CircuitCache getNewCache()
      {
        return new ServiceCircuitCache();
      }
    }, new File[] { groupSolns, globalSolns });
    try
    {
      refresh();
    }
    finally
    {
      // Runs in finally, so a reconfig started above is always ended even when refresh throws.
      if(cookie != 0){
        endReconfig();
      }
    }
    // Set only after refresh succeeds, so getStartupTime returns null until then.
    startupTime = Calendar.getInstance();

    //register the es() function, which returns a ESPK object of the entity's name
    try
    {
      SelectorString.registerFunction("es", "pk", this.getClass().getMethod("selectorPk", new Class[] { ESPK.class }));
    }
    catch (NoSuchMethodException nsm)
    {
      throw new RuntimeException("internal error", nsm);
    }
  }

  /**
   * <code>selectorPk</code>: called from the selector language; only traces
   * the call.
   *
   * @param pk an <code>ESPK</code> value
   */
  public static void selectorPk(ESPK pk)
  {
    Trace.info("call selectorPk");
  }

  private FilterPathTracker fpt;
  SolutionPackModule.ESPKCoercion espkCoercer;
  private Calendar startupTime;

  public Calendar getStartupTime()
  {
    return startupTime;
  }

  private SolutionPack local;

  /**
   * <code>getLocalPack</code>: get solution pack for SP installed in this
   * service.
   *
   * @return a <code>SolutionPack</code> value
   */
  public SolutionPack getLocalPack()
  {
    return local;
  }

  /**
   * reload the local solution pack from the store, then load modules and
   * configure circuits of all installed packs.
   */
  public void refresh() throws EntityStoreException, IOException
  {
    // The first call creates the local pack. Later calls rebind the same object to the current
    // store with a fresh circuit cache.
    if (local == null)
    {
      local = new SolutionPack(store, passwordCipher, new ServiceCircuitCache());
    }
    else
    {
      local.setStore(store, passwordCipher, new ServiceCircuitCache());
    }
    // Selector names without a pack prefix resolve against this pack.
    espkCoercer.setLocal(local);
    // The local pack comes first, so its modules load and its circuits are configured before those
    // of the installed packs.
    for (SolutionPack pack : SolutionPackModule.getInstalledPacks(local))
    {
      pack.loadModules(this, pack == local);
      pack.configureCircuits();
    }
  }

  public void finalize()
  {
    Trace.debug("service finalized");
  }

  static
  {
    System.loadLibrary("NetService");
    System.loadLibrary("cryptov");
  }

  /**
   * All steps share one try block. The first failure skips the remaining packs and Body.fini and
   * is only logged.
   */
  public void fini()
  {
    try
    {
      fpt.dispose();
      for (SolutionPack pack : SolutionPackModule.getInstalledPacks(local))
      {
        pack.cache.flush();
        pack.unloadModules();
        pack.store.disconnect();
      }
      // From here on getInstance returns null.
      onlyInstance = null;
      Trace.debug("unload service object");
      Body.fini();
      Trace.debug("service terminated");
    }
    catch (Throwable e)
    {
      Trace.error("clean shutdown failed", e);
    }
  }

  public PasswordCipher getPasswordCipher(){
    return passwordCipher;
  }

  /**
   * Builds a new list on each call by scanning every loaded module.
   */
  public Iterable<LoadableModule> getLoadableModulesByType(Class<? extends LoadableModule> clazz)
  {
    List<LoadableModule> modules = new ArrayList<LoadableModule>();
    for (LoadableModule module : loadableModules.values())
    {
      if (clazz.isInstance(module))
      {
        modules.add(module);
      }
    }
    return modules;
  }

  public LoadableModule getLoadableModule(ESPK key)
  {
    return loadableModules.get(key);
  }

  private static Service onlyInstance;

  private static native long defaultCookie();

  public native void addWorkItem(WorkItem w);

  public native void active();

  public native void inactive();

  public native void startReconfig();
  
  public native void endReconfig();

  public native String fileExtensionToMimeType(String extension);

  public native String getLocalHostName();

  public native void setNativePassphrase(String pw);

  private String esUrl;
  private Properties esProps;
  private EnvExpandEntityStore store;

  /**
   * Returns the store without its EnvExpand wrapper.
   */
  public final EntityStore getStore()
  {
    return store.getBackingStore();
  }

  private String serviceID;
  
  private String groupID;

  private final String title;

  private String serviceName;
  
  private String groupName;

  private String serviceType;

  private String domainID;

  public String getESURL()
  {
    return esUrl;
  }

  public final String getID()
  {
    return serviceID;
  }

  public final String getGroupID()
  {
    return groupID;
  }

  public String getTitle()
  {
    return title;
  }

  public final String getName()
  {
    return serviceName;
  }

  public final void setName(String name)
  {
    serviceName = name;
  }

  public final String getGroupName()
  {
    return groupName;
  }

  public final void setGroupName(String name)
  {
    groupName = name;
  }

  public final String getType()
  {
    return serviceType;
  }

  public final String getDomainID()
  {
    return domainID;
  }

  /**
   * The field is replaced before the cipher is built. If the constructor throws, the old cipher
   * and native passphrase stay in place.
   */
  public final void setPassphrase(String secret) throws GeneralSecurityException
  {
    this.secret = secret;
    passwordCipher = new PasswordCipher(secret);
    setNativePassphrase(secret);
  }

  public final String getPassphrase()
  {
    return secret;
  }

  /*
  * Acquire the reconfig write lock, then start a reconfig.
  */
  public void startReconfigAndLock(){
    // Blocks until every holder of the read lock has released it.
    currentWriteLock = reconfigLock.writeLock();
    currentWriteLock.lock();  
    Trace.debug("Reconfigure thread acquired write lock");
    startReconfig();    
  }

  /*
  * End a reconfig, then release the reconfig write lock.
  */
  public void endReconfigAndUnlock(){
    endReconfig();
    // Must run on the thread that called startReconfigAndLock, because only the owning thread may
    // release a ReentrantReadWriteLock write lock.
    currentWriteLock.unlock();
    Trace.debug("Reconfigure thread released write lock");
  }

  /**
   * Hold this lock around work that must not overlap a reconfiguration.
   */
  public Lock getReadLock(){
    return reconfigLock.readLock();
  }
}

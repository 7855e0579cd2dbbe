/*
 * Builds, stops and supplies connections to an embedded ActiveMQ broker whose settings come from
 * the manager's configuration Properties. Subclasses implement start and stop; createBroker runs
 * the static buildBroker, which selects the persistence adapter, applies disk and memory limits
 * and usage tracing for master brokers, and installs a catch-all destination policy. The resulting
 * BrokerService is stored in the volatile broker field, and the volatile state field lets other
 * threads poll for the start or stop to finish. addStaticBrokerConnector and
 * createConnectionFactory read the group login and encoded password from the same configuration,
 * decode them through the manager and then hand the byte array back to manager.clear.
 */
package com.fenlefen.ama.broker;

import com.fenlefen.ama.AMALoggerFactory;
import com.fenlefen.ama.AmaBrokerManager;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.Service;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.network.ConditionalNetworkBridgeFilterFactory;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.PersistenceAdapterFactory;
import org.apache.activemq.usage.MemoryUsage;
import org.apache.activemq.usage.StoreUsage;
import org.apache.activemq.usage.SystemUsage;
import org.apache.activemq.usage.TempUsage;
import org.apache.activemq.usage.Usage;
import org.apache.activemq.usage.UsageListener;
import org.apache.activemq.util.IntrospectionSupport;
import org.apache.activemq.util.ServiceStopper;
import org.apache.activemq.util.URISupport;
import org.slf4j.Logger;

/**
 * Subclasses own the transitions of state; the wait methods here only read it, so a subclass must
 * move it out of STARTING or waiters will poll forever.
 */
public abstract class AMQBroker {
  public static final String KAHA_DB_ADAPTER = "org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter";
  public static final String DEFAULT_DB_ADAPTER = KAHA_DB_ADAPTER;
  public static final String TRACE_MEMORYUSAGE_NAME = "memory";
  public static final String TRACE_STOREUSAGE_NAME = "message store";
  public static final String TRACE_TEMPUSAGE_NAME = "temporary disk";
  public static final String TRACE_USAGE_DECREASE = " usage went down to ";
  public static final String TRACE_USAGE_INCREASE = " usage reached ";

  static final Logger log = AMALoggerFactory.getLogger(AMQBroker.class);

  static final Properties emptyProperties = new Properties();

  /**
   * Polling interval for the wait loops below.
   */
  private static final long WAIT_TIME_MS = 100;

  final AmaBrokerManager manager;

  final String brokerName;

  /**
   * Set by createBroker and reset to null by brokerStop when the stopped instance is the current
   * one; volatile so polling threads see the change.
   */
  public volatile BrokerService broker = null;

  public volatile AMABrokerState state = AMABrokerState.STOPPED;

    public AMQBroker(AmaBrokerManager brokerManagerIn, String nameIn) {
        this.manager = brokerManagerIn;
        this.brokerName = nameIn;
    }

    /**
     * Starts the service.
     */
    public abstract void start() throws Exception;

    /**
     * Stops the service.
     */
    public abstract void stop(boolean waitTillStopped);

    final public String getBrokerName() {
        return brokerName;
    }

    final public boolean isStopped(){
        return state.equals(AMABrokerState.STOPPED);
    }

    enum AMABrokerState{
        STOPPED,
        STARTING,
        STARTED
    }

/**
 * Returns false at once for STOPPED; for STARTING it polls every WAIT_TIME_MS until the state
 * changes and reports whether it became STARTED, continuing to poll if interrupted.
 */
public final boolean waitUntillStarted() {
    // Busy-waits while the broker is starting
    switch (state) {
      case STARTED: return true;
      case STARTING:
        while (state.equals(AMABrokerState.STARTING)) {
          try { Thread.sleep(WAIT_TIME_MS); } catch (InterruptedException e) {}
        }
        return state.equals(AMABrokerState.STARTED);
      default: return false;
    }
  }

  /**
   * STOPPED returns immediately.
   */
  public final void waitUntillStopped() {
    // Busy-waits while the broker is starting
    switch (state) {
      // If the start ends in anything other than STARTED the method breaks out; otherwise control
      // falls through to default and blocks on the broker's own stop wait, which is also what
      // STARTED does directly.
      case STARTING: {
        while (state.equals(AMABrokerState.STARTING)) {
          // On interrupt the flag is restored and the method returns without waiting for the stop.
          try { Thread.sleep(WAIT_TIME_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        if (!state.equals(AMABrokerState.STARTED)) break;
      }
      default: broker.waitUntilStopped(); break;
      case STOPPED:
    }
  }

  public final BrokerService createBroker() {
    Properties config = manager.getConfiguration();
    BrokerService b = buildBroker(this, brokerName, manager.getSharedDirectory(),
						    					  config, (this instanceof AMQMasterBroker));
    broker = b;
    return b;
  }


  /**
   * Marks the broker STOPPED before any checks, so even a null or failing stop leaves state
   * STOPPED; any Throwable from the shutdown is only logged as a warning.
   */
  protected void brokerStop(BrokerService b, boolean waitUntilStarted, boolean waitUntilStopped){
      state = AMABrokerState.STOPPED;
      // sanity checks
      if (b == null) return;
      // The field is cleared only when b is the current broker, so stopping some other instance
      // leaves the field as it is.
      if (b == this.broker) broker = null;
      try {
        log.trace("Broker: stoping '{}' ", b.getBrokerName());
        // Drop discovery connectors that never got a discovery agent
        if (!b.isStarted()) {
          for (NetworkConnector c : b.getNetworkConnectors()) {
            if (!c.isStarted() && (c instanceof DiscoveryNetworkConnector)) {
              DiscoveryNetworkConnector connector = (DiscoveryNetworkConnector) c;
              if (connector.getDiscoveryAgent() == null) {
                b.removeNetworkConnector(c);
              }
            }
          }

        }
        if (waitUntilStarted) b.waitUntilStarted();
        // A broker whose uptime reads "not started" is not stopped through stop(); only its
        // connectors and scheduler are shut down.
        if (!"not started".equals(b.getUptime())) {
          b.stop();
        }
        else {
          // This stopper skips discovery connectors that are not started and passes every other
          // service to the default stop; the empty onException discards errors raised while
          // stopping connectors.
          b.stopAllConnectors(new ServiceStopper(){
            @Override
            public void stop(Service service) {
              if (service instanceof DiscoveryNetworkConnector) {
                DiscoveryNetworkConnector connector = (DiscoveryNetworkConnector) service;
                if (!connector.isStarted()) return;
              }
              super.stop(service);
            }

            @Override
            public void onException(Object owner, Throwable e) {
            }
          });

          b.getScheduler().stop();
        }
        if (waitUntilStopped) b.waitUntilStopped();
      }
      catch (Throwable e) {
        log.warn("Exception caught while stopping broker", e);
      }
    }
  /**
   * Traces coarse changes of one usage percentage, keeping lastPercent rounded down to a multiple
   * of 10 so small moves are dropped.
   */
  private final static class AMQUsageListener implements UsageListener {
    private static final int P_10_PERCENT  = 10;
    private static final int P_50_PERCENT  = 50;
    private static final int P_70_PERCENT  = 70;
    private static final int P_100_PERCENT = 100;

    private final String name;
    /**
     * Starts at 0.
     */
    private int lastPercent = P_10_PERCENT - P_10_PERCENT;

    AMQUsageListener(String nameIn) {
      name = nameIn;
    }

    @Override
	public void onUsageChanged(Usage usage, int oldPercentUsage, int newPercentUsage) {
      // Changes of less than 10 points from the last recorded value are ignored, e.g. lastPercent
      // 50 and new 58 returns without updating.
      if (Math.abs(newPercentUsage - lastPercent) < P_10_PERCENT) return;
      // Once 100 has been recorded, further readings above 100 are not traced again and do not
      // update lastPercent.
      if (newPercentUsage > P_100_PERCENT && lastPercent >= P_100_PERCENT) return;
      // Only readings at or above 50, or coming down from 50 or more, are traced; below that
      // lastPercent still moves. Example: last 50, new 72 traces "reached 72%" as an error and
      // records 70; a later 105 is traced as fatal and records 100.
      if ((lastPercent >= P_50_PERCENT) || (newPercentUsage >= P_50_PERCENT)) {
        String op = newPercentUsage > lastPercent ? TRACE_USAGE_INCREASE : TRACE_USAGE_DECREASE;
        if (newPercentUsage >= P_100_PERCENT){
          Trace.fatal("ActiveMQ " + name + op + newPercentUsage + "%");
        } else if (newPercentUsage >= P_70_PERCENT) {
          Trace.error("ActiveMQ " + name + op + newPercentUsage + "%");
        } else {
         Trace.info("ActiveMQ " + name + op + newPercentUsage + "%");
        }
      }
      // Integer division truncates, so 72 is recorded as 70 and 105 as 100.
      lastPercent = (newPercentUsage / P_10_PERCENT) * P_10_PERCENT;
    }
  }

  /**
   * Returns the default when the property is absent; otherwise the string goes through
   * Selector.substitute with Dictionary.empty and the result is cast to Long, and any failure,
   * including the cast, is traced and yields the default.
   */
  private static long getLongParameter(Properties config, String propertyName, long defalutValue) {
    String value = config.getProperty(propertyName);
    if (value == null) return defalutValue;
    try {
      return (Long) new Selector(config.getProperty(propertyName), Long.class).substitute(Dictionary.empty);
    }
    catch (Throwable t) {
      Trace.error("Failed to parse property '" + propertyName + "=" + value + "': " + t.getMessage());
      return defalutValue;
    }
  }

  /** Builds a broker.
   */
  public static BrokerService buildBroker(AMQBroker amaBroker, String brokerName, File dataDirectory, Properties properties, boolean isMaster) {
    // A null Properties is treated as empty, so every setting below falls back to its default.
    Properties config = properties != null ? properties : new Properties();
    log.trace("Creating broker '{}' at {}", brokerName, dataDirectory);

    BrokerService broker = new BrokerService();
    broker.setBrokerName(brokerName);
    broker.setBrokerId(brokerName); 

    broker.setStartAsync(false);
    broker.setUseJmx(Boolean.parseBoolean(config.getProperty("env.BROKER.USEJMX", Boolean.FALSE.toString())));
    broker.setNetworkConnectorStartAsync(false);
    broker.setUseShutdownHook(false);
    broker.setSystemExitOnShutdown(false);
    broker.setShutdownOnMasterFailure(false);
    broker.setShutdownOnSlaveFailure(false);
    broker.setEnableStatistics(true);

    // The check comes after the options above are set, but still before any persistence work that
    // needs the directory.
    if (dataDirectory == null) {
      throw new RuntimeException("No data directory set");
    }
    broker.setPersistent(true);
    broker.setDataDirectory(dataDirectory.getAbsolutePath());

    String clazz = config.getProperty("env.BROKER.PERSISTENCE", DEFAULT_DB_ADAPTER);
    PersistenceAdapter adapter;
    try {
      // The class is loaded through the thread context class loader and may be either a
      // PersistenceAdapter or a factory producing one; any other type ends in the RuntimeException
      // below.
      Object adapterLoader = Thread.currentThread().getContextClassLoader().loadClass(clazz).newInstance();
      if (adapterLoader instanceof PersistenceAdapter) {
        adapter = (PersistenceAdapter) adapterLoader;
      }
      else if (adapterLoader instanceof PersistenceAdapterFactory) {
        adapter = ((PersistenceAdapterFactory) adapterLoader).createPersistenceAdapter();
      }
      else {
        throw new RuntimeException("Unsupported persistence adapter class " + adapterLoader.getClass());
      }
      // The adapter directory is always placed under the broker data directory, keeping only the
      // last name of a preset directory, e.g. a preset "/var/x/kaha" becomes "<broker data
      // dir>/kaha"; with none set, "store-data" is used.
      if (adapter.getDirectory() == null) {
        adapter.setDirectory(new File(broker.getBrokerDataDirectory(), "store-data"));
      }
      else {
        adapter.setDirectory(new File(broker.getBrokerDataDirectory(), adapter.getDirectory().getName()));
      }
      // Each key starting with "env.BROKER.persistence." is applied to the adapter by reflection
      // with that prefix removed, e.g. "env.BROKER.persistence.journalMaxFileLength" sets
      // journalMaxFileLength; keys with the master or slave prefix apply only to the matching
      // role.
      Iterator<Map.Entry<Object,Object>> iter = config.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Object, Object> prop = iter.next();
        String name = prop.getKey().toString();
        String prefix = "env.BROKER.persistence.";
        if (!name.startsWith(prefix)) {
          prefix = isMaster ? "env.BROKER.master.persistence." : "env.BROKER.slave.persistence.";
          if (!name.startsWith(prefix)) continue;
        }

        if (!IntrospectionSupport.setProperty(adapter, name.substring(prefix.length()), prop.getValue())) {
          log.warn("Could not set property '"  + name + "'");
        } else if(log.isDebugEnabled()) {
          log.debug("Setting broker '" + brokerName + "' property " +  name);
        }
      }

      broker.setPersistenceAdapter(adapter);

    }
    catch (Exception e) {
      // Every failure in this block, including an unknown class or a property that cannot be set
      // fatally, becomes a RuntimeException.
      throw new RuntimeException("Could not create persistence from '" + clazz + "'", e);
    }
    log.debug("Persistence adapter: '{}'", clazz);
    log.trace("Persistence directory: '{}'", adapter.getDirectory());

    // Disk and memory limits and usage tracking are set up only for master brokers.
    if (isMaster) {
      SystemUsage systemUsage = broker.getSystemUsage();

      // Get directory free space
      long dirFreeSpace = Long.MAX_VALUE;
      try {
        dirFreeSpace = dataDirectory.getUsableSpace();
        // A non-positive free-space result is treated as unlimited, so the capping steps below are
        // skipped.
        if (dirFreeSpace <= 0) dirFreeSpace = Long.MAX_VALUE; // Just in case we get 0
      }
      catch (Throwable t) {
        Trace.info("ActiveMQ could not determine free space on disk", t);
      }

      long storeLimit = getLongParameter(config, "env.BROKER.STORAGELIMIT", -1);
      StoreUsage storeUsage = systemUsage.getStoreUsage();
      if (storeLimit > 0){
        // A configured store limit below 32 MiB is raised to 32 MiB; a missing, unparsable or
        // non-positive value keeps the broker's existing limit.
        storeUsage.setLimit(Math.max(storeLimit, 32 * 1024 * 1024));
      }
      if (storeUsage.getLimit() >= dirFreeSpace) {
        // A limit at or above the free space is replaced by the free space rounded down to whole
        // MiB, but never below 32 MiB; e.g. 10 GiB free gives 10240 MiB.
        storeUsage.setLimit(Math.max(dirFreeSpace >> 20, 32) << 20);
        Trace.info("Limiting ActiveMQ disk storage to " + (storeUsage.getLimit() >> 20) + " MiB");
      }
      else if (Trace.isDebugEnabled()) {
        Trace.debug("ActiveMQ maximum disk store usage is " + (storeUsage.getLimit() >> 20) + " MiB");
      }

      long tempUsageLimit = getLongParameter(config, "env.BROKER.TEMPDISKLIMIT", -1);
      TempUsage tempUsage = systemUsage.getTempUsage();
      if (tempUsageLimit > 0){
    	  tempUsage.setLimit(Math.max(tempUsageLimit, 32 * 1024 * 1024));
      }
      if (tempUsage.getLimit() >= dirFreeSpace) {
        // Shifting by 21 instead of 20 halves the free space, so temporary storage is capped at
        // half the disk; e.g. 10 GiB free gives 5120 MiB, again with a 32 MiB floor.
        tempUsage.setLimit(Math.max(dirFreeSpace >> 21, 32) << 20);
        Trace.info("Limiting ActiveMQ temporary storage to " + (tempUsage.getLimit() >> 20) + " MiB");
      }
      else if (Trace.isDebugEnabled()) {
        Trace.debug("ActiveMQ maximum temporary store usage is " + (tempUsage.getLimit() >> 20) + " MiB");
      }

      long memoryLimit = getLongParameter(config, "env.BROKER.MEMORYLIMIT", -1);
      MemoryUsage memoryUsage = systemUsage.getMemoryUsage();
      if (memoryLimit > 0){
        // A configured memory limit has a floor of 1 MiB.
        memoryUsage.setLimit(Math.max(memoryLimit, 1024 * 1024));
      }
      // When the limit is not below the JVM's maximum heap, it is replaced by 70 percent of the
      // heap.
      if (memoryUsage.getLimit() >= Runtime.getRuntime().maxMemory()) {
        memoryUsage.setPercentOfJvmHeap(70);
        Trace.info("Limiting ActiveMQ memory to " + (memoryUsage.getLimit() >> 20) + " MiB");
      }
      else if (Trace.isDebugEnabled()) {
        Trace.debug("ActiveMQ maximum memory usage is " + (memoryUsage.getLimit() >> 20) + " MiB");
      }

      // Enable usage tracking
      if (Boolean.parseBoolean(config.getProperty("env.BROKER.USAGETRACKING", "true"))) {
        Trace.debug("Enabling ActiveMQ usage tracking.");

        // Each usage gets its own listener instance because each one keeps its own lastPercent.
        final AMQUsageListener storeUsageListener = new AMQUsageListener(TRACE_STOREUSAGE_NAME);
        storeUsage.addUsageListener(storeUsageListener);

        final AMQUsageListener tempUsageListener = new AMQUsageListener(TRACE_TEMPUSAGE_NAME);
        tempUsage.addUsageListener(tempUsageListener);


        final AMQUsageListener memoryUsageListener = new AMQUsageListener(TRACE_MEMORYUSAGE_NAME);
        memoryUsage.addUsageListener(memoryUsageListener);

        long diskUsageScanPeriod = getLongParameter(config, "env.BROKER.DISKSAGESCANPERIOD", 10000);
        // A missing, unparsable or non-positive scan period falls back to 10000.
        if (diskUsageScanPeriod <= 0) diskUsageScanPeriod = 10000;

        // Store and temp percentages are fed to their listeners on every period, but only while
        // the broker is started; memory is left to its own change notifications.
        broker.getScheduler().executePeriodically(new Runnable(){
          @Override
          public void run() {
            if (broker.isStarted()){
              storeUsageListener.onUsageChanged(storeUsage, -1, storeUsage.getPercentUsage());
              tempUsageListener.onUsageChanged(tempUsage, -1, tempUsage.getPercentUsage());
            }
          } }, diskUsageScanPeriod);


      }
    }

    PolicyEntry defaultPolicy = new PolicyEntry();
    defaultPolicy.setUseCache(Boolean.parseBoolean(config.getProperty("env.BROKER.USECACHE", Boolean.TRUE.toString()))); 
    // The wildcard ">" matches every queue and every topic, so this entry applies to all
    // destinations.
    defaultPolicy.setQueue(">");
    defaultPolicy.setTopic(">");
    defaultPolicy.setEnableAudit(Boolean.parseBoolean(config.getProperty("env.BROKER.ENABLEAUDIT", Boolean.FALSE.toString())));

    ConditionalNetworkBridgeFilterFactory filterFactory = new ConditionalNetworkBridgeFilterFactory();
    // Whether messages are replayed over a network bridge when no local consumers remain; true
    // unless configured otherwise.
    filterFactory.setReplayWhenNoConsumers(Boolean.parseBoolean(config.getProperty("env.BROKER.REPLAYNOCONSUMER", Boolean.TRUE.toString())));
    defaultPolicy.setNetworkBridgeFilterFactory(filterFactory);

    PolicyMap policyMap = new PolicyMap();
    policyMap.setDefaultEntry(defaultPolicy);
    broker.setDestinationPolicy(policyMap);

    URI uri = broker.getVmConnectorURI();
    try {
      Map<String, String> map = new java.util.HashMap<String, String>(URISupport.parseParameters(uri));
      map.put("create", "false");
      uri = URISupport.createURIWithQuery(uri, URISupport.createQueryString(map));
    }
    catch (URISyntaxException e) {
      log.error("Failed to initialize broker with parameter 'create=false'", e);
    }
    broker.setVmConnectorURI(uri);

    return broker;
  }


  public final NetworkConnector  addStaticBrokerConnector(BrokerService b, String name, String uri) throws Exception {
    log.debug("{}: Adding static broker to {}", brokerName, uri);
    Properties config = manager.getConfiguration();
    NetworkConnector brokersConnector = b.addNetworkConnector("static://(" + uri + ")");
    brokersConnector.setName(name);
    brokersConnector.setUserName(config.getProperty("env.BROKER.GROUPLOGIN"));
    // The group password is stored in the configuration as a byte array that must be decoded by
    // the manager; the decoded bytes are turned into a String with the platform charset and then
    // passed to manager.clear.
    byte[] password = (byte[]) config.get("env.BROKER.GROUPPASSWORD");
    password = manager.decode(password);
    brokersConnector.setPassword(new String(password));
    manager.clear(password);
    brokersConnector.setStaticBridge(Boolean.parseBoolean(config.getProperty("env.BROKER.STATICBRIDGE", Boolean.FALSE.toString())));
    brokersConnector.setDuplex(Boolean.parseBoolean(config.getProperty("env.BROKER.DUPLEX", Boolean.TRUE.toString())));
    brokersConnector.setConduitSubscriptions(Boolean.parseBoolean(config.getProperty("env.BROKER.CONDUITSUBSCRIPTION", Boolean.TRUE.toString())));
    // The same SUPPRESSDUPLICATESUBSCRIPTION setting controls both queue and topic duplicate
    // suppression.
    brokersConnector.setSuppressDuplicateQueueSubscriptions(Boolean.parseBoolean(config.getProperty("env.BROKER.SUPPRESSDUPLICATESUBSCRIPTION", Boolean.TRUE.toString())));
    brokersConnector.setSuppressDuplicateTopicSubscriptions(Boolean.parseBoolean(config.getProperty("env.BROKER.SUPPRESSDUPLICATESUBSCRIPTION", Boolean.TRUE.toString())));
    brokersConnector.setDecreaseNetworkConsumerPriority(false);
    return brokersConnector;
  }

  /**
   * Needs createBroker to have set the broker field, since the VM connector URI is read from its
   * region broker; credentials are handled the same way as in addStaticBrokerConnector.
   */
  public ActiveMQConnectionFactory createConnectionFactory() {
    Properties config = manager.getConfiguration();
    byte[] password = (byte[]) config.get("env.BROKER.GROUPPASSWORD");
    password = manager.decode(password);
    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(config.getProperty("env.BROKER.GROUPLOGIN"),
                                                                       new String (password),
                                                                       broker.getRegionBroker().getVmConnectorURI());
    manager.clear(password);
    return factory;
  }
  
}

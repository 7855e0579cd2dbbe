/*
 * Loadable module that sets up real-time monitoring for the process. load creates the shared
 * MetricsManager and MonitoredMessagesManager when the first reference is taken and registers the
 * manager with GlobalMetricsMonitorWrapper; configure depends on those statics, so it has to run
 * after load. configure loads metric metadata, sets up the native side, registers a JMX bean,
 * configures metrics storage, installs a message listener that attaches MessageMetrics and reports
 * completions, and starts a SystemMonitor thread. unload reverses these steps and releases the
 * native metrics only when the last reference goes.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.metricsmanagement.MetricsManager;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.jmx.Metrics;
import com.fenlefen.statistics.MessageMetrics;
import com.fenlefen.trace.Trace;

import java.lang.management.ManagementFactory;
import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class RealtimeMonitoring implements LoadableModule {
    
    private static MetricsManager metricsManager = null;
    private static MonitoredMessagesManager monitoredMessagesMgr = null;
    /**
     * Shared across instances: the managers are created when the count goes from 0 to 1, and
     * native metrics are released when it drops back to 0.
     */
    private static int refCount = 0;
    private SystemMonitor systemMonitor = null;

    DbConnection dbConn = null;
    
    /**
     * Static, so isMonitoringEnabled reports the value from whichever instance was configured most
     * recently.
     */
    public static boolean realtimeMonitoringEnabled;
    public boolean metricsStoringEnabled;
    
    MessageCreationListener messageCreationListener = null;

    private static MetricGroup systemOverviewMetrics;

    public synchronized void configure(SolutionPack pack, Entity obj) throws EntityStoreException {
        EntityStore es = pack.getStore();
        Service service = Service.getInstance();
        
        // Turned off first so completed messages are not stored with the old attribute list during
        // reconfiguration; it is turned back on only if the storage setup below succeeds.
        monitoredMessagesMgr.setEnabled(false);
        
        realtimeMonitoringEnabled = obj.getBooleanValue("enabled");
        
        EntityType metricsMetadata = null;
        
        // A failed type lookup is ignored here, which leaves metricsMetadata null so that metadata
        // loading is skipped instead of failing configure.
        try {
            metricsMetadata = es.getTypeForName("MetricsMetadata"); 
        } catch (EntityStoreException  e) {
        }
        
        if (metricsMetadata != null) {
            Collection<ESPK> metaDataPks = es.findChildren(obj.getPK(), null, metricsMetadata);
        
            // Once the type is known, at least one MetricsMetadata child is required.
            if(metaDataPks.size() == 0){
                throw new EntityStoreException("No MetricsMetadata configured");
            }
            // Uses the first child; because MetricsMetadata loads only once per process, later
            // configure calls do not reload it.
            MetricsMetadata.getInstance().configure(es, 
                                                    es.getEntity(metaDataPks.iterator().next()), 
                                                    pack.getCipher());
        }
        
        // The node address is the local host name joined to the service id with a colon.
        GlobalMetricsMonitorWrapper.configureNative(service.getLocalHostName(), service.getID(), 
                service.getGroupID(), service.getLocalHostName() + ":" + service.getID());
        
        
        
        GlobalMetricsMonitorWrapper.setMonitoringEnabled(realtimeMonitoringEnabled);
        
        
        // A registration failure, such as the bean name already being registered by an earlier
        // configure, is logged and configuration continues.
        try {
            Trace.debug("Registering JMX bean for viewing realtime statistics");
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
            mbs.registerMBean(new Metrics(), mxbeanName);
        } catch (Throwable t) {
            Trace.error(t);
        }
        
        
        Boolean metricsStoringEnabled = obj.getBooleanValue("metricsStoringEnabled");
        // Storing requires both its own flag and real-time monitoring to be enabled.
        metricsStoringEnabled = metricsStoringEnabled && realtimeMonitoringEnabled;
        int storingTimeWindowLength = obj.getIntegerValue("storingTimeWindowLength");
        int storingTimeWindowType = GlobalMetricsMonitorWrapper.TW_TYPE_FIVE_MIN;
        // Only 300 and 3600 are recognised: 3600 selects TW_TYPE_ONE_HOUR (2), while 300 or any
        // other value, such as 60, keeps TW_TYPE_FIVE_MIN (1).
        switch (storingTimeWindowLength){
            case 300:
                storingTimeWindowType = GlobalMetricsMonitorWrapper.TW_TYPE_FIVE_MIN;
                break;
                
            case 3600:
                storingTimeWindowType = GlobalMetricsMonitorWrapper.TW_TYPE_ONE_HOUR;
                break;
            
            default:
                //Default is 5 minutes time window
        }
        
        try {
            // A connection is fetched only when storing is on; otherwise dbConn keeps its earlier
            // value and MetricsManager is told that storing is off.
            if(metricsStoringEnabled){
                ESPK dbEntityKey = obj.getReferenceValue("dbConn");
                dbConn = DbConnectionCache.getConnection(es, dbEntityKey, pack.getCipher());
            }
            metricsManager.configure(dbConn, metricsStoringEnabled, storingTimeWindowType);
            // Attribute storing needs both metrics storing and storeMsgAttributes to be set; in
            // every other case the manager stays disabled from the start of configure.
            if(metricsStoringEnabled && obj.getBooleanValue("storeMsgAttributes")){
                Collection<String> attrsToStore = obj.getStringValues("msgAttributesToStore");
                monitoredMessagesMgr.configure(attrsToStore);
                monitoredMessagesMgr.setEnabled(true);
            }
        } catch (Exception e) {
            // 15: database connection error
            metricsManager.setMetricsStoreFatalError(15);
            // Any exception in this block, whether from the connection lookup or from
            // MetricsManager, is logged and configure goes on, leaving monitoring active without
            // stored data.
            Trace.fatal("Failed to configure database connection for monitoring data. Monitoring data will not be stored. The error message was: " + e.getMessage());
            Trace.error(e);
        }
        
        
        // Runs for every message created after registration and attaches a per-message listener
        // that handles the start and end of processing.
        messageCreationListener = new MessageCreationListener() {
            public void messageCreated(final Message m,final Object source) {
                m.addMessageListener(new MessageListenerAdapter() {
                    public void preCircuitProcessing(Circuit service, Message message, Object source) {
                        boolean enabled = false;
                        // A missing monitoring.enabled attribute counts as disabled; if the
                        // attribute is present it must be a Boolean.
                        if (message.get("monitoring.enabled") != null) {
                            enabled = ((Boolean) message.get("monitoring.enabled")).booleanValue();
                        }
                        if (enabled) {
                            MessageMetrics mm = new MessageMetrics();
                            // The statistics object goes on the created message m, and the
                            // completion hook reads it back to decide whether to report the
                            // message.
                            m.put("statistics", mm);
                        }
                    }

                    public void onMessageCompletion(Message message) {
                        boolean enabled = false;
                        if (message.get("monitoring.enabled") != null) {
                            enabled = ((Boolean) message.get("monitoring.enabled")).booleanValue();
                        }
                        if (enabled) {
                            MessageMetrics mm = (MessageMetrics) message.get("statistics");
                            // mm is null when monitoring was not enabled at pre-processing time,
                            // and in that case completion reporting is skipped.
                            if (mm != null) {
                                mm.complete(m);
                                
                                //Gather realtime statistics at msgs level
                                GlobalMetricsMonitorWrapper.onMonitoredMessageCompleted(m);
                            }
                        }
                    }
                });
            }
        };
        // Each configure call registers a new listener; unload removes the one held in this field.
        Message.addCreationListener(messageCreationListener);
        
        // The overview group is created only when metric metadata has been loaded.
        if (MetricsMetadata.getInstance().isConfigured())
            systemOverviewMetrics = new MetricGroup("System overview", "SystemOverview");
        
        // Each configure starts a new monitor thread; unload stops the monitor referenced by this
        // field.
        systemMonitor = new SystemMonitor(obj.getIntegerValue("systemMonitorPollingIntervalSecs"));
        Thread thread = new Thread(systemMonitor);
        thread.start();
    }

    public synchronized void load(LoadableModule parent, String entityType) {
        // Post-increment means only the first load sees 0 and creates the shared managers.
        if (refCount++ == 0) {
            metricsManager = new MetricsManager();
            monitoredMessagesMgr = new MonitoredMessagesManager(metricsManager);
            GlobalMetricsMonitorWrapper.registerMonitoredMsgsMngr(monitoredMessagesMgr);
        }
    }

    public synchronized void unload() {

        // The listener is removed first so that messages created during teardown no longer get
        // monitoring hooks.
        Message.removeCreationListener(messageCreationListener);
        
        GlobalMetricsMonitorWrapper.onGatewayRefresh();
        // The native metrics are released only when the last loaded instance unloads.
        if (--refCount == 0) {
            metricsManager.releaseNative();
            Trace.debug("unloading RealtimeMonitoring instance");
        }
        
        try {
            Trace.debug("Unregistering JMX bean for viewing realtime statistics");
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
            // Checked first because unregisterMBean throws for a name that is not registered, for
            // example when registration failed in configure.
            if (mbs.isRegistered(mxbeanName)) {
                mbs.unregisterMBean(mxbeanName);
            }
            
            // Null when configure never ran for this instance.
            if (systemMonitor != null) {
                Trace.debug("Stopping system monitor");
                systemMonitor.shutdown();
            }
        } catch (Throwable t) {
            Trace.error(t);
        }
        
    }
    
    public static boolean isMonitoringEnabled() {
        return realtimeMonitoringEnabled;
    }

    public static MetricsManager getMetricsManager() {
        return metricsManager;
    }

    public static MetricGroup getSystemOverviewMetrics() {
        return systemOverviewMetrics;
    }
}

/*
 * Wires realtime metric collection into the module lifecycle. configure reads the enabled flag and
 * loads metric metadata when that entity type exists. It registers a creation listener that
 * attaches a MessageMetrics object to monitored messages and completes it when they finish. It
 * then creates the system overview group, starts a daemon SystemMonitor thread when realtime
 * monitoring or event logging is on, and registers a JMX bean. unload reverses these steps in
 * turn. The enabled flag and overview group are static, so SystemMonitor and StatTargetTree read
 * them without a reference to this instance.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.jmx.Metrics;
import com.fenlefen.statistics.MessageMetrics;
import com.fenlefen.trace.Trace;

import java.lang.management.ManagementFactory;
import java.util.Collection;

import javax.management.ObjectName;

public class RealtimeMonitoring implements LoadableModule
{
    /**
     * Static and readable by other classes through isMonitoringEnabled; each configure call
     * overwrites it, and setMonitoringEnabled can change it at runtime.
     */
    private static boolean realtimeMonitoringEnabled = false;

    /**
     * Stays null unless configure finds configured metadata; SystemMonitor checks for null before
     * publishing to it.
     */
    private static MetricGroup systemOverviewMetrics; // System overview metric group
    private SystemMonitor systemMonitor;
    /**
     * Kept so unload can remove the same listener instance that configure registered.
     */
    private MessageCreationListener messageCreationListener;

    public static boolean isMonitoringEnabled () {return realtimeMonitoringEnabled;}
    public static void setMonitoringEnabled (boolean flag) {realtimeMonitoringEnabled = flag;}
    public static MetricGroup getSystemOverviewMetrics () {return systemOverviewMetrics;}

    @Override public void configure (ConfigContext context, Entity entity) throws EntityStoreException
    {
        EntityStore es = context.getStore();
        realtimeMonitoringEnabled = entity.getBooleanValue("enabled");

        // Load metric metadata. It's OK if there aren't any though (no monitoring in that case)
        EntityType metricsMetadata = null;
        // A failed type lookup is swallowed and leaves metricsMetadata null, so configuration
        // continues without metadata.
        try {metricsMetadata = es.getTypeForName("MetricsMetadata");} catch (EntityStoreException e) {}
        if (metricsMetadata != null)
        {
            // Only the first child is used; if the type exists but has no child under this entity,
            // configure throws before the listener, monitor or bean are set up.
            Collection<ESPK> metadataPks = es.findChildren(entity.getPK(), null, metricsMetadata);
            
            if (metadataPks.size() == 0)
                throw new EntityStoreException ("No MetricsMetadata configured");

            // configure the metrics metadata
            int maxNumMetricGroupsPerType = entity.getIntegerValue("maxNumMetricGroupsPerType");
            MetricsMetadata.getInstance().configure (es, es.getEntity(metadataPks.iterator().next()), context.getCipher(), maxNumMetricGroupsPerType);
        }
        
        // Runs whether or not metadata was found.
        GlobalMetricsMonitorWrapper.getInstance().configure();

        // Add a listener on message creation and completion. Used for metrics-based activity monitoring.
        // Add a listener to message creation to set the statistics context
        messageCreationListener = new MessageCreationListener()
        {
            public void messageCreated (Message m, Object source)
            {
                // One adapter is added per created message, and it captures that message as m.
                m.addMessageListener(new MessageListenerAdapter()
                {
                    public void preCircuitProcessing (Circuit circuit, Message message, Object context)
                    {
                        // Metrics are attached only when the key holds Boolean true; a missing key
                        // or false leaves "statistics" unset.
                        Boolean enabled = (Boolean)message.get("monitoring.enabled");
                        if (enabled != null && enabled)
                            m.put("statistics", new MessageMetrics());
                    }
                    
                    @Override public void onMessageCompletion (Message message)
                    {
                        // Send message metrics data for the request
                        MessageMetrics mm = (MessageMetrics)message.get("statistics");
                        // Messages that never got metrics before circuit processing have no
                        // "statistics" entry and are skipped.
                        if (mm != null)
                            mm.complete(m);
                    }
                });
            }
        };
        Message.addCreationListener(messageCreationListener);

        // Without configured metadata the static field keeps its previous value, null on first
        // load.
        if (MetricsMetadata.getInstance().isConfigured())
            systemOverviewMetrics = new MetricGroup ("System overview", "SystemOverview");

        // One thread serves both realtime metrics and event log system records, so it starts if
        // either is on; the polling interval and event log frequency become its two periods.
        if (realtimeMonitoringEnabled || EventLoggers.get().getConfig().isEnabled())
        {
            systemMonitor = new SystemMonitor (entity.getIntegerValue("systemMonitorPollingIntervalSecs"),
                                               EventLoggers.get().getConfig().getWriteSystemEventFreqSecs());
            Thread t = new Thread (systemMonitor);
            // A daemon thread does not keep the JVM alive; unload stops it through shutdown.
            t.setDaemon(true);
            t.start();
        }
        
        // Any failure, such as a bean already registered under this name, is logged and does not
        // abort configuration.
        try
        {
            Trace.debug("Registering JMX bean for viewing realtime statistics");
            ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
            ManagementFactory.getPlatformMBeanServer().registerMBean(new Metrics(),mxbeanName);
        }
        catch (Throwable e)
        {
            Trace.error(e);
        }
    }

    @Override public void load (LoadableModule module, String type)
    {
        Trace.debug("Loading " + getClass().getSimpleName());
    }
    
    @Override public void unload () {
        Trace.debug("Unloading " + getClass().getSimpleName());

        try
        {
            // Same name as in configure; a failure here is only logged so the rest of the teardown
            // still runs.
            ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(mxbeanName);
        }
        catch (Throwable e)
        {
            Trace.error("Error unregistering JMX bean for realtime statistics", e);
        }

        if (systemMonitor != null)
        {
            Trace.debug("Stopping system monitor");
            systemMonitor.shutdown();
            // Cleared so a second unload skips shutdown.
            systemMonitor = null;
        }

        Message.removeCreationListener(messageCreationListener);

        GlobalMetricsMonitorWrapper.getInstance().unload();
    }
}

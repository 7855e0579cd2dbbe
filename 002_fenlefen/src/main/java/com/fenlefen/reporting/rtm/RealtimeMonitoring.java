/*
 * Loadable module that reads the realtime-monitoring switch from its configuration entity,
 * optionally loads metrics metadata, and configures the native monitor wrapper. It also attaches
 * per-message statistics and starts a background SystemMonitor thread. Its static enabled flag and
 * system overview metric group are shared with SystemMonitor and GlobalMetricsMonitorWrapper
 * through the static getters. unload undoes the JMX registration, the thread, the listener and the
 * native setup.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.common.util.BooleanUtil;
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

@SuppressWarnings("deprecation")
public class RealtimeMonitoring implements LoadableModule {
	
	/**
	 * Being static, every reader sees the value set by the latest configure or
	 * setMonitoringEnabled call.
	 */
	private static boolean realtimeMonitoringEnabled = false;
	/**
	 * Stays null unless metrics metadata is configured, and SystemMonitor checks for null before
	 * writing to it.
	 */
	private static MetricGroup systemOverviewMetrics;
	private SystemMonitor systemMonitor;
    private MessageCreationListener messageCreationListener;
	
	public static boolean isMonitoringEnabled() {
		return realtimeMonitoringEnabled;
	}
	
	public static void setMonitoringEnabled(boolean flag) {
		realtimeMonitoringEnabled = flag;
	}
	
	public static MetricGroup getSystemOverviewMetrics() {
		return systemOverviewMetrics;
	}
	
	/**
	 * Initialise the Realtime monitoring module.
	 *  
	 * @param pack configuration package
	 * @param obj instance of RealtimeMonitoring
	 */
	@Override
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		
		EntityStore es = pack.getStore();
		
		// Must be set before GlobalMetricsMonitorWrapper.configure, which reads this flag through
		// isMonitoringEnabled.
		realtimeMonitoringEnabled = obj.getBooleanValue("enabled");

		EntityType et = null;
		
		// A store without the MetricsMetadata type leaves et null, which skips metadata setup
		// instead of failing.
		try {
			et = es.getTypeForName("MetricsMetadata");
		} catch (EntityStoreException e) {
			// Type not available
		}
		
		if (et != null) {
			Collection<ESPK> metadataPks = es.findChildren(obj.getPK(), null, et);
			
			// Once the type exists, at least one MetricsMetadata child is required; with several,
			// only the first one the iterator returns is used.
			if (metadataPks.size() == 0) {
				throw new EntityStoreException("No MetricsMetadata configured");
			}
			
			int maxNumMetricGroupsPerType = obj.getIntegerValue("maxNumMetricGroupsPerType");
			MetricsMetadata.getInstance().configure(es, es.getEntity(metadataPks.iterator().next()), pack.getCipher(), maxNumMetricGroupsPerType);
		}
		
		GlobalMetricsMonitorWrapper.getInstance().configure();
		
        messageCreationListener = new MessageCreationListener(){
        	public void messageCreated(Message m, Object source){
        		m.addMessageListener(new MessageListenerAdapter(){
        			// Place a statistics object on the message at the earliest possible point
        			public void preCircuitProcessing(Circuit circuit, Message message, Object context) {
        				// Statistics are attached only to messages whose "monitoring.enabled"
        				// value converts to true.
        				if (BooleanUtil.toBoolean(m.get("monitoring.enabled"))) {
                    		m.put("statistics", new MessageMetrics()); 
        				}
        			}

        			public void onMessageCompletion(Message message) {
        				// Messages that were never given statistics return null here and are
        				// skipped.
        				MessageMetrics mm = (MessageMetrics) message.get("statistics");
        				if (mm != null) {
        					mm.complete(m);
        				}
        			}
        		});
        	}
        };
        Message.addCreationListener(messageCreationListener);
		
		// The system overview group is created only when the metadata configuration succeeded.
		if (MetricsMetadata.getInstance().isConfigured()) {
			systemOverviewMetrics = new MetricGroup("System overview", "SystemOverview");
		}
		
		// Starts the monitor thread if either output wants system data; making it a daemon thread
		// keeps it from holding the JVM open.
		if (realtimeMonitoringEnabled || EventLoggers.get().getConfig().isEnabled()) {
			systemMonitor = new SystemMonitor(obj.getIntegerValue("systemMonitorPollingIntervalSecs"), EventLoggers.get().getConfig().getWriteSystemEventFreqSecs());

			Thread t = new Thread(systemMonitor);
			t.setDaemon(true);
			t.start();
		}
		
		try {
			Trace.debug("Registering JMX bean for viewing realtime statistics");
			ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
			// Any failure, such as the name already being registered, is only traced, so
			// configuration still completes.
			ManagementFactory.getPlatformMBeanServer().registerMBean(new Metrics(), mxbeanName);
		} catch (Throwable t) {
			Trace.error(t);
		}
	}
	
	@Override
	public void load(LoadableModule parent, String entityType) {
		Trace.debug("Loading " + getClass().getSimpleName());
	}

	@Override
	public void unload() {
		Trace.debug("Unloading " + getClass().getSimpleName());
		
		try {
			ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(mxbeanName);
		} catch (Throwable t) {
			Trace.error("Error unregistering JMX bean for realtime statistics", t);
		}
		
		// shutdown marks the monitor done and closes Sigar; the thread leaves its loop once its
		// current wait ends.
		if (systemMonitor != null) {
			Trace.debug("Stopping system monitor");
			systemMonitor.shutdown();
			systemMonitor = null;
		}
		
        Message.removeCreationListener(messageCreationListener);
        
		// The native resources are released last, after the monitor thread and the message
		// listener have been stopped.
		GlobalMetricsMonitorWrapper.getInstance().unload();
	}
}

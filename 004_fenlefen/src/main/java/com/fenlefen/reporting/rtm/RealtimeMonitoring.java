/*
 * Acts as a loadable module that turns real-time monitoring on from its configuration entity,
 * loads metrics metadata and attaches per-message statistics. configure sets the static enabled
 * flag, reads the metadata child, configures the native wrapper and registers a message creation
 * listener. It may also start a system monitor thread, and it registers a JMX bean. unload undoes
 * these steps: it unregisters the bean, stops the monitor, removes the listener and releases the
 * native wrapper. The static flag and the system overview group reach other classes through static
 * getters.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.circuit.Util;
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

public class RealtimeMonitoring implements LoadableModule {
	private static boolean realtimeMonitoringEnabled = false;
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
	
	@Override
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		EntityStore es = pack.getStore();
		// This is set first because GlobalMetricsMonitorWrapper.configure reads it through
		// isMonitoringEnabled further down.
		realtimeMonitoringEnabled = obj.getBooleanValue("enabled");

		// read settings
		EntityType metricsMetadata = null;
		// A store without the MetricsMetadata type skips metadata setup, but one that has the type
		// and no child under this entity fails configuration.
		try {
			metricsMetadata = es.getTypeForName( "MetricsMetadata" );
		} catch( EntityStoreException e ){
		}
		if( metricsMetadata != null ){
			Collection < ESPK > metadataPks = es.findChildren( obj.getPK(), null, metricsMetadata );
			if( metadataPks.size() == 0 ){
				throw new EntityStoreException( "No MetricsMetadata configured" );
			}
			int maxNumMetricGroupsPerType = obj.getIntegerValue( "maxNumMetricGroupsPerType" );
			// Only the first child found is used when there are several.
			MetricsMetadata.getInstance().configure( es, es.getEntity(metadataPks.iterator().next() ), pack.getCipher(), maxNumMetricGroupsPerType );
		}
		
		GlobalMetricsMonitorWrapper.getInstance().configure();
		
		// Each new message gets a listener that adds a MessageMetrics under statistics before
		// circuit processing, when its monitoring.enabled value is true. The listener completes
		// that object when the message finishes, and messages without it are left alone.
		messageCreationListener = new MessageCreationListener() {
			@Override
			public void messageCreated( final Message m, Object source ){
				m.addMessageListener(new MessageListenerAdapter() {
					@SuppressWarnings( "rawtypes" )
					@Override
					public void preCircuitProcessing( Circuit circuit, Message message, Object context ){
						// create statistics if enabled
						if( Util.toBoolean( m.get( "monitoring.enabled" ) ) ){
							// add statistics to message
							m.put( "statistics", new MessageMetrics() );
						}
					}

					@Override
                    public void onMessageCompletion(Message message) {          
                        // complete statistics
                        MessageMetrics mm = (MessageMetrics) message.get("statistics");
                        if( null != mm ){
                            // put data into metrics system
                            mm.complete(m);
                        }
                    }
				});
			}
		};
		Message.addCreationListener(messageCreationListener );
		
		/*
		 * create meta data for the metrics
		 */
		 
		if( MetricsMetadata.getInstance().isConfigured() ){
			// Left null when metadata was not configured, so getSystemOverviewMetrics may return
			// null.
			systemOverviewMetrics = new MetricGroup( "System overview", "SystemOverview" );
		}
		
		if (realtimeMonitoringEnabled 
				|| EventLoggers.get().getConfig().isEnabled()) {
			systemMonitor = new SystemMonitor(obj.getIntegerValue("systemMonitorPollingIntervalSecs"), 
					EventLoggers.get().getConfig().getWriteSystemEventFreqSecs());
			Thread t = new Thread(systemMonitor);
			// A daemon thread does not keep the JVM running after the other threads end.
			t.setDaemon(true);
			t.start();
		}

		// A failure to register the bean is only traced, so configuration still succeeds.
		try {
			Trace.debug("Registering JMX bean for viewing realtime statistics");
            ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
            ManagementFactory.getPlatformMBeanServer().registerMBean(new Metrics(), mxbeanName);
		}
		catch (Throwable e) {
			Trace.error(e);
		}
	}

	@Override
	public void load(LoadableModule module, String type) {
		Trace.debug("Loading " + getClass().getSimpleName());
	}

	@Override
	public void unload() {
		Trace.debug("Unloading " + getClass().getSimpleName());

	    try {
            ObjectName mxbeanName = new ObjectName("com.fenlefen.rtm:type=Metrics");
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(mxbeanName);
	    }
	    catch (Throwable e) {
	        Trace.error("Error unregistering JMX bean for realtime statistics", e);
	    }
	    
		if (systemMonitor != null) {
			Trace.debug("Stopping system monitor");
			systemMonitor.shutdown();
			systemMonitor = null;
		}
		
		// The same listener object added in configure must be passed here for it to be removed.
		Message.removeCreationListener(messageCreationListener);
		
		GlobalMetricsMonitorWrapper.getInstance().unload();
	}

}

/*
 * Singleton bridge to the native "RtMonitoring" library. configure calls initNative and then
 * configureNative with the monitoring flags, an event cap and this process's identity, and unload
 * calls releaseNative. Alerts passed to logAlert go to the registered database logger, and also to
 * the event loggers as key-value records when event logging is on. recordMetricsEvent is
 * documented as called from native code, and it turns event codes into transaction-completion or
 * remote-host records.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.el.Selector;
import com.fenlefen.log.database.DatabaseLogger;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.metrics.eventlog.logger.EventLoggingStore;
import com.fenlefen.runtime.interfaces.GlobalMetricsMonitor;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.trace.Trace;

import org.json.simple.JSONObject;

/**
 * Interface to the metrics monitoring classes in native code.
 * The wrapper distributes log entries to various loggers.
 */
public class GlobalMetricsMonitorWrapper implements GlobalMetricsMonitor
{
    public static final int TW_TYPE_FIVE_SEC = 0;
    public static final int TW_TYPE_FIVE_MIN = 1;
    public static final int TW_TYPE_ONE_HOUR = 2;

    /**
     * These codes are matched against the eventType passed to recordMetricsEvent, and any other
     * value is only traced as an error.
     */
    private static final int METRICS_EVENT_TXN_COMPLETE = 0;
    private static final int METRICS_EVENT_REMOTE_HOST_UP = 1;
    private static final int METRICS_EVENT_REMOTE_HOST_DOWN = 2;

    /**
     * The one and only instance
     */
    private static GlobalMetricsMonitorWrapper instance = new GlobalMetricsMonitorWrapper();

    /**
     * Used by native code, do not set it
     */
    @SuppressWarnings("unused")
	private long cookie;
    
	/**
	 * Null until registerDatabaseLogger runs, and null again after releaseDatabaseLogger; logAlert
	 * skips database logging while it is null.
	 */
	private DatabaseLogger dbLogger; 

    static {
        // load native library
        System.loadLibrary("RtMonitoring");
    }

    /**
     * Get the GlobalMetricsMonitor instance
     *
     * @return instance
     */
    public static GlobalMetricsMonitorWrapper getInstance() {
        // The instance is created during class initialisation, before the static block loads the
        // native library; this works because the private constructor does nothing.
        return instance;
    }
    
    /**
     * Check if monitoring is enabled.
     * @return true if monitoring is enabled
     */
    public static boolean isMonitoringEnabled() {
    	// True when either realtime monitoring is switched on or the event-logging configuration
    	// is enabled; both are read again on every call.
    	return RealtimeMonitoring.isMonitoringEnabled() || EventLoggers.get().getConfig().isEnabled();
    }

    private GlobalMetricsMonitorWrapper() {
    	// Do nothing
    }

    @Override
    public void registerDatabaseLogger(DatabaseLogger dbLogr) {
        // Replaces any earlier logger, so only one database logger is held at a time.
        dbLogger = dbLogr;
    }

    @Override
    public void releaseDatabaseLogger() {
        dbLogger = null;
    }

    @Override
    public void logAlert(AlertEntry alert) {
        // Database logging and event logging are decided independently, so one alert can reach
        // both, one or neither.
        if (dbLogger != null) {
            dbLogger.logAlert(alert);
        }

        if (EventLoggers.get().getConfig().isEnabled()) {
            // The array alternates keys and values. The default message is JSON-escaped so that
            // quotes or control characters in it cannot break the record.
            EventLoggers.get().log(new Object[] {
                "type", "alert",
                "time", alert.getTimestamp(),
                "alertType", alert.getAlertType(),
                "level", alert.getAlertLevel(),
                "id", alert.getId(),
                "srcId", alert.getSourceId(),
                "msgId", alert.getMessageID(),
                "defaultMsg", JSONObject.escape(alert.getDefaultMessage()),
                "clientIP", alert.getClientIP(),
                "policy", alert.getPolicyName(),
                "filter", alert.getFilterName()
            });
        }
    }

    @Override
    public boolean monitoringEnabled() {
        return isMonitoringEnabled();
    }

    public void configure() {
        // Native setup runs first; the settings below are then read and handed over in a single
        // configureNative call.
        initNative();
        
        boolean monitoringEnabled = RealtimeMonitoring.isMonitoringEnabled();
        boolean metricsLoggingEnabled = EventLoggers.get().getConfig().isEnabled();

		ServiceInfo serviceInfo = ((ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class)).getServiceInfo();
		String hostname = serviceInfo.getHostName();
		String processTitle = serviceInfo.getID();
		String groupID = serviceInfo.getGroupID();
		// Joins the host name and the instance id with a colon; for example, host "gw1" and id
		// "inst1" give "gw1:inst1".
		String processSignature = serviceInfo.getHostName() + ":" + serviceInfo.getID();
		
        // The cap defaults to 100. Any failure in substituting or parsing the environment value
        // keeps 100, while a value such as "250" gives 250.
        int metricsMaxMessages = 100;
        try {
            metricsMaxMessages = Integer.parseInt(new Selector<String>("${env.METRICS.EVENTS.MAX}", String.class).substitute(Dictionary.empty));
        } catch (Exception ex) {
            // Use default
        }

        configureNative(
            monitoringEnabled,
            metricsLoggingEnabled,
            metricsMaxMessages,
            hostname,
            processTitle,
            groupID,
            processSignature
        );
    }

    /**
     * Release the native monitoring resources
     */
    public void unload() {
        releaseNative();
    }

	/**
	 * Records one leg of the transaction identified by correlationId in the shared
	 * EventLoggingStore.
	 */
	private void recordTxnLeg(String correlationId, int legId, String label, String leg) {
	    EventLoggingStore.getInstance().addTransactionLeg(correlationId, legId, label, leg);
    }

    /**
     * The native code may log an event by calling this.
     *
     * @param eventType
     * @param param
     */
    private void recordMetricsEvent(int eventType, String param) {
        // Example: type 2 with param "backend1" logs a remoteHostDown event for "backend1". For
        // type 0 the param is a correlation id, and that transaction is marked finished in the
        // store.
        switch (eventType) {
        case METRICS_EVENT_TXN_COMPLETE:
            final String correlationId = param;
    	    EventLoggingStore.getInstance().transactionFinished(correlationId);
            break;

        case METRICS_EVENT_REMOTE_HOST_UP:
            logRemoteHostEvent("remoteHostUp", param);
            break;

        case METRICS_EVENT_REMOTE_HOST_DOWN:
            logRemoteHostEvent("remoteHostDown", param);
            break;

        default:
            Trace.error("Metrics: Unknown event: type=" + eventType + ", param=" + param);
            break;
        }
    }

    private void logRemoteHostEvent(String event, String hostname) {
        // The event time is taken when this method runs.
        EventLoggers.get().log(new Object[] {
            "type", event,
            "time", System.currentTimeMillis(),
            "host", hostname
        });
    }

    private native void initNative();
    private native void configureNative(
        boolean monitoringEnabled,
        boolean metricsLoggingEnabled,
        int metricsMaxMessages,
        String hostname,
        String processTitle,
        String groupID,
        String processSignature
    );
    private native void releaseNative();
}

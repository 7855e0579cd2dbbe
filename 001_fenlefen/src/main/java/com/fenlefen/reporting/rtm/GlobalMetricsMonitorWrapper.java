/*
 * Singleton bridge between the JVM and the native RtMonitoring library, which is loaded when the
 * class is initialised. configure reads the monitoring and event-logging flags and this process's
 * host, ID and group, and passes them to the native side after initNative; unload releases it.
 * logAlert writes an alert to the registered database logger, if any, and to the event loggers as
 * key/value pairs when event logging is on. The private record methods forward transaction legs
 * and completion events to the event logging cache and log remote host up or down events.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.dwe.Service;
import com.fenlefen.log.database.DatabaseLogger;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.metrics.eventlog.logger.EventLoggingCache;
import com.fenlefen.trace.Trace;

public class GlobalMetricsMonitorWrapper {

	/**
	 * Time-window codes 0 to 2.
	 */
	public static final int TW_TYPE_FIVE_SEC=0;
	public static final int TW_TYPE_FIVE_MIN=1;
	public static final int TW_TYPE_ONE_HOUR=2;

	static {
		// Runs before the instance field below is initialised, because static initialisers run in
		// textual order; a missing library fails class loading.
		System.loadLibrary("RtMonitoring");
	}

	/**
	 * Event codes decoded by recordMetricsEvent; any other code is traced as unknown.
	 */
	private static final int METRICS_EVENT_TXN_COMPLETE = 0;
	private static final int METRICS_EVENT_REMOTE_HOST_UP = 1;
	private static final int METRICS_EVENT_REMOTE_HOST_DOWN = 2;

	private static GlobalMetricsMonitorWrapper instance = new GlobalMetricsMonitorWrapper();
	private long cookie; // Reserved for the native implementation.
	private DatabaseLogger dbLogger;

	public static GlobalMetricsMonitorWrapper getInstance() {
		return instance;
	}

	public static boolean isMonitoringEnabled() {
		// True when either real-time monitoring or event logging is switched on.
		return RealtimeMonitoring.isMonitoringEnabled() || EventLoggers.get().getConfig().isEnabled();
	}

	private GlobalMetricsMonitorWrapper() {
	}

	public void registerDatabaseLogger(DatabaseLogger dbLogr) {
		dbLogger = dbLogr;
	}

	public void releaseDatabaseLogger() {
		// Afterwards logAlert skips the database step but still event-logs.
		dbLogger = null;
	}

	public void logAlert(AlertEntry alert) {
		if (dbLogger != null) {
			dbLogger.logAlert(alert);
		}
		// Independent of the database step, so an alert can go to both sinks, one, or neither.
		if (EventLoggers.get().getConfig().isEnabled()) {
			EventLoggers.get().log(
				"type", "alert",
				"time", alert.getTimestamp(),
				"alertType", alert.getAlertType(),
				"level", alert.getAlertLevel(),
				"id", alert.getId(),
				"srcId", alert.getSourceId(),
				"msgId", alert.getMessageID(),
				"defaultMsg", alert.getDefaultMessage(),
				"clientIP", alert.getClientIP(),
				"policy", alert.getPolicyName(),
				"filter", alert.getFilterName()
			);
		}
	}

	public void configure() {
		// The native side is initialised before it is configured, on every call to configure.
		initNative();
		boolean monitoringEnabled = RealtimeMonitoring.isMonitoringEnabled();
		boolean metricsLoggingEnabled= EventLoggers.get().getConfig().isEnabled();
		Service s = Service.getInstance();
		String hostname = s.getLocalHostName();
		String processTitle = s.getID();
		String groupID = s.getGroupID();
		// Host and ID joined by a colon, for example host "gw1" and ID "inst-1" give "gw1:inst-1".
		String processSignature = s.getLocalHostName() + ":" +s.getID();
		configureNative(monitoringEnabled, metricsLoggingEnabled, hostname, processTitle, groupID, processSignature);
	}

	public void unload() {
		releaseNative();
	}

	private void recordTxnLeg(String correlationId, int legId, String label, String leg) {
		EventLoggingCache.getInstance().addTransactionLeg(correlationId, legId, label, leg);
	}

	private void recordMetricsEvent(int eventType, String param) {
		switch (eventType) {
		case METRICS_EVENT_TXN_COMPLETE:
			// For completion events param carries the correlation ID; for host events it carries
			// the hostname.
			String correlationId = param;
			EventLoggingCache.getInstance().transactionFinished(correlationId);
			break;
		case METRICS_EVENT_REMOTE_HOST_UP:
			logRemoteHostEvent("remoteHostUp", param);
			break;
		case METRICS_EVENT_REMOTE_HOST_DOWN:
			logRemoteHostEvent("remoteHostDown", param);
			break;
		default:
			Trace.error("Metrics: Unknown event: type=" + eventType + ", param=" + param);
		}
	}

	private void logRemoteHostEvent(String event, String hostname) {
		EventLoggers.get().log(
			"type", event,
			"time", System.currentTimeMillis(),
			"host", hostname
		);
	}

	private native void initNative();

	private native void configureNative(boolean monitoringEnabled, boolean metricsLoggingEnabled, String hostname, String processTitle, String groupID, String processSignature);

	private native void releaseNative();
}

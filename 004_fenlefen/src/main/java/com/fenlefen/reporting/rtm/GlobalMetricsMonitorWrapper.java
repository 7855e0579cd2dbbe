/*
 * Bridges gateway metrics to a native real-time monitoring library and to the event log through
 * one shared instance. configure passes the monitoring flags, a message cap and the local process
 * identity to the native side, and unload releases it. logAlert sends each alert to the registered
 * database logger, if there is one, and to the event log when event logging is on. The private
 * record methods turn transaction legs, finished transactions and remote host changes into
 * event-log store updates and entries.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.common.Dictionary;
import com.fenlefen.dwe.Service;
import com.fenlefen.el.Selector;
import com.fenlefen.log.database.DatabaseLogger;
import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.metrics.eventlog.logger.EventLoggingStore;
import com.fenlefen.trace.Trace;

import org.json.simple.JSONObject;

public class GlobalMetricsMonitorWrapper
{
	public static final int TW_TYPE_FIVE_SEC = 0;
	public static final int TW_TYPE_FIVE_MIN = 1;
	public static final int TW_TYPE_ONE_HOUR = 2;
	
	private static final int METRICS_EVENT_TXN_COMPLETE = 0;
	private static final int METRICS_EVENT_REMOTE_HOST_UP = 1;
	private static final int METRICS_EVENT_REMOTE_HOST_DOWN = 2;
	
	static {
		// This block comes before the instance field, so the native library is loaded before the
		// singleton is created.
		System.loadLibrary("RtMonitoring");
	}
	private static GlobalMetricsMonitorWrapper instance = new GlobalMetricsMonitorWrapper();
	
	private long cookie;
	private DatabaseLogger dbLogger;

	public static GlobalMetricsMonitorWrapper getInstance()
	{
		return instance;
	}
	
	public static boolean isMonitoringEnabled() {
		// True when either real-time monitoring or event logging is on.
		return RealtimeMonitoring.isMonitoringEnabled() || EventLoggers.get().getConfig().isEnabled();
	}
	
	private GlobalMetricsMonitorWrapper() {
	}
	
	public void registerDatabaseLogger(DatabaseLogger dbLogr) {
		this.dbLogger = dbLogr;
	}
	public void releaseDatabaseLogger() {
		this.dbLogger = null;
	}
	public void logAlert(AlertEntry alert) {
		if (dbLogger != null) {
			dbLogger.logAlert(alert);
		}
		if (EventLoggers.get().getConfig().isEnabled()) {
			EventLoggers.get().log("type", "alert", "time", alert.getTimestamp(),
					"alertType", alert.getAlertType(), "level", alert.getAlertLevel(), 
					"id", alert.getId(), "srcId", alert.getSourceId(), "msgId", alert.getMessageID(),
					"defaultMsg", JSONObject.escape(alert.getDefaultMessage()), "clientIP", alert.getClientIP(),
					"policy", alert.getPolicyName(), "filter", alert.getFilterName());
		}
	}

	public void configure() {
		initNative();
		boolean monitoringEnabled = RealtimeMonitoring.isMonitoringEnabled();
		boolean metricsLoggingEnabled = EventLoggers.get().getConfig().isEnabled();
		
		Service s = Service.getInstance();
		String hostname = s.getLocalHostName(), processTitle = s.getID();
		String groupID = s.getGroupID();
		// Host name and process ID joined by a colon; for example gw1 and p7 give gw1:p7.
		String processSignature = s.getLocalHostName() + ":" + s.getID();
		// Stays 100 when the METRICS.EVENTS.MAX setting cannot be resolved or is not a whole
		// number, because the exception is ignored.
		int metricsMaxMessages = 100;
		try {
			metricsMaxMessages = Integer.parseInt((String)new Selector("${env.METRICS.EVENTS.MAX}",
					String.class).substitute(Dictionary.empty));
		}
		catch (Exception e) {}

		configureNative(monitoringEnabled, metricsLoggingEnabled, metricsMaxMessages, hostname, 
				processTitle, groupID, processSignature);		
	}
	
	public void unload() {
		releaseNative();
	}
	
	private void recordTxnLeg(String correlationId, int legId, String label, String leg) {
		EventLoggingStore.getInstance().addTransactionLeg(correlationId, legId, label, leg);
	}
	
	/**
	 * Event type 0 finishes the transaction whose correlation ID is param. Types 1 and 2 log a
	 * remote host coming up or going down, with param as the host name, and any other value is
	 * traced as an error.
	 */
	private void recordMetricsEvent(int eventType, String param) {
		switch(eventType) {
		case METRICS_EVENT_REMOTE_HOST_UP:
			logRemoteHostEvent("remoteHostUp", param);
			break;
		case METRICS_EVENT_REMOTE_HOST_DOWN:
			logRemoteHostEvent("remoteHostDown", param);
			break;
		case METRICS_EVENT_TXN_COMPLETE:
			String correlationId = param;
			EventLoggingStore.getInstance().transactionFinished(correlationId);
			break;
		default:
			Trace.error("Metrics: Unknown event: type=" + eventType + ", param=" + param);
		}
	}
	
	private void logRemoteHostEvent(String event, String hostname) {
		EventLoggers.get().log("type", event, "time", System.currentTimeMillis(),
				"host", hostname);
	}
	
	private native void initNative();
	private native void configureNative(boolean monitoringEnabled, boolean metricsLoggingEnabled, int metricsMaxMessages,
			String hostname, String processTitle, String groupID, String processSignature);
	private native void releaseNative(); 
}

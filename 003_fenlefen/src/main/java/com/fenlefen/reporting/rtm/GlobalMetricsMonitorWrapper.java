/*
 * Static bridge between Java callers and the native real-time monitoring library, plus a few
 * Java-side hooks. It holds process-wide state: an enabled flag kept in step with the native side,
 * an optional database logger for alerts, and the monitored-messages manager that
 * RealtimeMonitoring.load registers. Completed-message callbacks reach that manager only once it
 * is registered and enabled, and alerts are dropped while no logger is registered. It also turns a
 * time-window type constant into a window length in seconds.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.alert.AlertMessage;
import com.fenlefen.circuit.Message;
import com.fenlefen.log.database.DatabaseLogger;

public class GlobalMetricsMonitorWrapper {
    /**
     * Count of the TW_TYPE constants below, which is also the length of timeWindowTypeTimePeriod.
     */
    public static final int NUM_STAT_TIMEWINDOW_TYPES = 3;
    
    public static final int TW_TYPE_FIVE_SEC = 0;
    public static final int TW_TYPE_FIVE_MIN = 1;
    public static final int TW_TYPE_ONE_HOUR = 2;
    
    public static final int NoResultStatus      = 0;
    public static final int AbortedResultStatus = 1;
    public static final int FailedResultStatus  = 2;
    public static final int PassedResultStatus  = 3;    

    // Indexed by the TW_TYPE constants: FIVE_SEC, FIVE_MIN, ONE_HOUR.
    private static final Integer[] timeWindowTypeTimePeriod = {5, 300, 3600};
    /**
     * Java copy of the flag, read by MonitoringLogger before every native log call so that
     * disabled monitoring skips the native call entirely.
     */
    private static boolean monitoringEnabled = false;
    
    static {
        // Loaded in the static initializer so the native methods below are bound before any of
        // them can be called.
        System.loadLibrary("RtMonitoring");
    }
    
    private static native void setNativeMonitoringEnabled(boolean enabled);
    public static native void configureNative(String hostName, String serviceId, String groupId, String nodeAddress);

    /**
     * Updates the Java flag and then the native side, so both report the same state once this
     * returns.
     */
    public static void setMonitoringEnabled(boolean realtimeMonitoringEnabled) {
        monitoringEnabled = realtimeMonitoringEnabled;
        setNativeMonitoringEnabled(realtimeMonitoringEnabled);
    }
    
    public static boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }
    
    public static void onMonitoredMessageChanged(Message msg, Object newBodyContent) {
    }

    /**
     * Null means no logger is registered, and logAlert then does nothing; registering replaces any
     * earlier logger and releasing sets it back to null.
     */
    protected static DatabaseLogger dbLogger = null;
    public static void logAlert(AlertMessage alert) {
        if (dbLogger != null)
            dbLogger.logAlert(alert);       
    }

    public static void registerDatabaseLogger(DatabaseLogger logger) {
        dbLogger = logger;
    }
    
    public static void releaseDatabaseLogger() {
        dbLogger = null;
    }
    
    /**
     * Stays null until RealtimeMonitoring.load runs for the first time, which is why
     * onMonitoredMessageCompleted checks it for null.
     */
    private static MonitoredMessagesManager monitoredMessagesManager;
    public static void registerMonitoredMsgsMngr(MonitoredMessagesManager mngr) {
        monitoredMessagesManager = mngr;
    }

    public static void onGatewayRefresh() {
    }

    /**
     * The table is indexed by the TW_TYPE constants. For example,
     * TW_TYPE_FIVE_MIN (1) gives 300 seconds. A twType outside 0..2 throws
     * ArrayIndexOutOfBoundsException, and a null twType fails on unboxing.
     */
    public static Integer getTimeWindowLengthInSecondsForTWType(Integer twType) {
        return timeWindowTypeTimePeriod[twType];
    }
    
    /**
     * Called from the completion hook that RealtimeMonitoring installs on each monitored message;
     * the manager stays disabled until attribute storing is switched on in
     * RealtimeMonitoring.configure, so both checks are needed.
     */
    public static void onMonitoredMessageCompleted(Message msg) {
        
        if((monitoredMessagesManager != null) && (monitoredMessagesManager.isEnabled()))
            monitoredMessagesManager.onMonitoredMessageCompleted(msg);       
    }
}

/*
 * Forwards gateway log messages and alerts to the native monitoring library while monitoring is
 * enabled. Each overload maps its source level onto the SEVERITY_LEVEL constants and then calls
 * the native log method with a message type. Both overloads are synchronized on the class, so
 * native log calls from different threads run one at a time.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.alert.AlertMessage;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.ReflectiveLogFormatter;

public class MonitoringLogger {

    public static final int SEVERITY_LEVEL_ERROR   = 0;
    public static final int SEVERITY_LEVEL_WARN    = 1;
    public static final int SEVERITY_LEVEL_INFO    = 2;
    public static final int SEVERITY_LEVEL_FATAL   = 3;
    public static final int SEVERITY_LEVEL_FAILURE = 4;
    public static final int SEVERITY_LEVEL_SUCCESS = 5;
    public static final int SEVERITY_LEVEL_LOG     = 6;
    
    private static LogFormatter formatter = new ReflectiveLogFormatter(); 
    
    static {
        System.loadLibrary("RtMonitoring");
    }
    
    /**
     * The native side receives the message type, the mapped severity, the timestamp, the text, the
     * filter name and the message id in this order.
     */
    protected static native void log(int logMessageType, int severityLevel, long timestamp, String logEntry, String logFilterName, String messageId);
    
    public static final int LogMessageType_Log        = 0;
    public static final int LogMessageType_SLABreach  = 1;
    public static final int LogMessageType_Alert      = 2;
    
    public static synchronized void log(LogMessage msg) {
        
        // When GlobalMetricsMonitorWrapper reports monitoring as off, the message is dropped
        // before any mapping or native call takes place.
        if (GlobalMetricsMonitorWrapper.isMonitoringEnabled()) {
            int VGWorkOrkesMonlogLvl;
            // Map the log message level onto the monitoring severity levels
            switch (msg.getLevel()) {
            case 1:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_FATAL;
                break;
            case 2:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_FAILURE;
                break;
            case 3:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_SUCCESS;
                break;
            // Any other level, for example 0 or 7, becomes SEVERITY_LEVEL_LOG.
            default:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_LOG;    
            }

            // Log messages are always sent as LogMessageType_Log, whatever their level.
            log(LogMessageType_Log, VGWorkOrkesMonlogLvl, msg.getTimeStamp(), msg.getLogText(), msg.getFilterName(), msg.getMessageID());
        }
    }
    
    /**
     * The caller chooses the message type, for example LogMessageType_Alert or
     * LogMessageType_SLABreach, and only the severity is derived from the alert.
     */
    public static synchronized void log(int logMessageType, AlertMessage msg) {
        
        if (GlobalMetricsMonitorWrapper.isMonitoringEnabled()) {
            int VGWorkOrkesMonlogLvl;
            
            // Map the alert level onto the monitoring severity levels
            switch (msg.getAlertLevel()) {
            case 1:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_ERROR;
                break;
            case 2:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_WARN;
                break;
            case 3:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_INFO;
                break;
            // Alert levels other than 1 to 3 fall back to SEVERITY_LEVEL_LOG, in the same way as
            // unmatched log levels.
            default:
                VGWorkOrkesMonlogLvl = SEVERITY_LEVEL_LOG;    
            }

            // Alerts carry no filter name, so an empty string is passed in that position.
            log(logMessageType, VGWorkOrkesMonlogLvl, msg.getTimestamp(), msg.getAlertMessage(), "", msg.getMessageID());   
        }
    }
}

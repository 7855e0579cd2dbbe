package com.fenlefen.reporting.rtm;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.ReflectiveLogFormatter;

/**
 * Forwards log messages and alerts to the native monitoring library.
 */
public class MonitoringLogger {
	
	/**
	 * These severity codes are passed unchanged to the native log call.
	 */
	public static final int SEVERITY_LEVEL_ERROR = 0;
	public static final int SEVERITY_LEVEL_WARN = 1;
	public static final int SEVERITY_LEVEL_INFO = 2;
	public static final int SEVERITY_LEVEL_FATAL = 3;
	public static final int SEVERITY_LEVEL_FAILURE = 4;
	public static final int SEVERITY_LEVEL_SUCCESS = 5;
	public static final int SEVERITY_LEVEL_LOG = 6;
	
	private static LogFormatter formatter = new ReflectiveLogFormatter();
	
	/**
	 * Message type codes, passed as the first argument of the native log call.
	 */
	public static final int LogMessageType_Log = 0;
	public static final int LogMessageType_SLABreach = 1;
	public static final int LogMessageType_Alert = 2;
	
	static{
		System.loadLibrary("RtMonitoring");
	}
	
	/**
	 * 
	 * @param logMessageType
	 * @param level
	 * @param timeStamp
	 * @param logText
	 * @param filterName
	 * @param messageId
	 */
	protected static native void log(int logMessageType, int level, long timeStamp, String logText, String filterName, String messageId);

	/** The native log call for callers outside this package (the alert notification service). */
	public static synchronized void logMessage(int logMessageType, int level, long timeStamp, String logText, String filterName, String messageId) {
		log(logMessageType, level, timeStamp, logText, filterName, messageId);
	}
	
	/**
	 * Logs an application log message.
	 * @param msg
	 */
	public static synchronized void log(LogMessage msg) {
			
			// Nothing is forwarded while realtime monitoring is off. Both static synchronized
			// methods lock the class, so native calls are made one at a time.
			if (RealtimeMonitoring.isMonitoringEnabled()) {
				int level;
				
				// Log levels 0, 1 and 2 become FAILURE, SUCCESS and FATAL. Any other level is sent
				// as LOG.
				switch (msg.getLevel()) {
					case 0:
						level = SEVERITY_LEVEL_FAILURE;
						break;
					case 1:
						level = SEVERITY_LEVEL_SUCCESS;
						break;
					case 2:
						level = SEVERITY_LEVEL_FATAL;
						break;
					default:
						level = SEVERITY_LEVEL_LOG;
						break;
				}
				
				log(LogMessageType_Log,
						level,
						msg.getTimeStamp(), 
						msg.getLogText(), 
						msg.getFilterName(), 
						msg.getMessageID());		
		}
	}
	
	/**
	 * Logs an alert with the given log message type.
	 * @param logMessageType
	 * @param msg
	 */
	public static synchronized void log(int logMessageType, AlertEntry msg) {
			
		// Same gating and class lock as the LogMessage overload.
		if (RealtimeMonitoring.isMonitoringEnabled()) {
			int level;
			
				// Alert levels 1, 2 and 3 become ERROR, WARN and INFO. Any other level is sent as
				// LOG.
				switch (msg.getAlertLevel()) {
					case 1:
						level = SEVERITY_LEVEL_ERROR;
						break;
					case 2:
						level = SEVERITY_LEVEL_WARN;
						break;
					case 3:
						level = SEVERITY_LEVEL_INFO;
						break;
					default:
						level = SEVERITY_LEVEL_LOG;
						break;
				}

				// Alerts carry no filter name, so an empty string is passed in its place.
				log(logMessageType, 
				level, 
				msg.getTimestamp(), 
				msg.getDefaultMessage(), 
				"", 
				msg.getMessageID());  
		}
	}
}

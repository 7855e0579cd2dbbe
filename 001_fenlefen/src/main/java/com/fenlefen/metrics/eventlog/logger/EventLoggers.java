/*
 * Holds the single process-wide EventLogger: a NoOpEventLogger until create installs a
 * Log4j2EventLogger built from the given Config, which get then returns.
 */
package com.fenlefen.metrics.eventlog.logger;

public class EventLoggers {
	
	public static EventLogger get() {
		return theEventLogger;
	}
	
	public static void create(Config config) {
		theEventLogger = new Log4j2EventLogger(config);
	}
	
	private EventLoggers() {}
	
	private static EventLogger theEventLogger = new NoOpEventLogger();
	
	/**
	 * No-op transaction event logger
	 */
	public static class NoOpEventLogger implements EventLogger {
		
		public void log(Object... args) {
			// Do nothing
		}
		
		@Override
		public Config getConfig() {
			// Builds a new disabled Config on each call.
			return new Config().setEnabled(false);
		}
		
	}

}

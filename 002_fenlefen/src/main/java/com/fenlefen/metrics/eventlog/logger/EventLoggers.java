package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;

/**
 * Manages {@link EventLogger}s
 */
public class EventLoggers {

    /**
     * Returns a valid logger. If one was not created during startup, then returns a NoOp logger that does nothing.
     * 
     * @return a valid logger
     */
    public static EventLogger get() {
        // Never null: this is a NoOpEventLogger until create succeeds.
        return theEventLogger;
    }

    /**
     * This will create the logger with the provided configuration. If creation fails, the previous logger
     * is kept.
     * 
     * @param config - the configuration that identifies the location of the log
     */
    public static void create(Config config) {
        // The field is assigned only after the constructor returns. A constructor that throws
        // therefore leaves the previous logger and its registration in place.
        theEventLogger = new Log4j2EventLogger(config);
        CoreServiceRegistry.getInstance().registerService(theEventLogger, EventLogger.class, false);
    }
    
    //
    // Implementation
    //
    private EventLoggers() {}
    
    private static EventLogger theEventLogger = new NoOpEventLogger();
    
    /**
     * Nothing fancy. Just something that does nothing. Done to support the flow where it is possible to attempt to create
     * an {@link EventLogger} prior to the actual creation.
     */
    public static class NoOpEventLogger implements EventLogger {
        @Override public void log(final Object... args) {}
        /**
         * Reports a disabled config so callers can see that no real logger is present.
         */
        @Override public Config getConfig() { return new Config().setEnabled(false); }
    }
    
}

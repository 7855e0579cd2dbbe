package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

class Log4j2EventLogger implements EventLogger {

    private static final String EVENTLOG_LOG4J_LOGGER = "APIGatewayTxnEventLog";

    public Log4j2EventLogger(final Config config) {
        // The context and logger are static and shared by all instances. A disabled config shuts
        // the previous context down here; an enabled one replaces it once the new one is valid.
        if (loggerContext != null && !config.isEnabled()) {
            LogManager.shutdown(loggerContext);
            loggerContext = null;
            logger = null;
        }

        this.config = config;
        // A disabled logger has no context or logger; log() checks isEnabled before touching them.
        if (!config.isEnabled()) {
            return;
        }

        // Must test for valid config file
        File configFile = config.getConfigFile();
        if (configFile == null) {
            configFile = defaultConfigFile;
        }
        if (!configFile.exists()) {
            throw new RuntimeException("Unable to find Event Log config file, " + configFile);
        }
        
        // These properties are set before the context is created, so they are in place when the
        // configuration file is loaded.
        System.setProperty(EVENTLOG_LOG4J_LOGGER + ".dir", config.getOutputDir().getAbsolutePath());
        System.setProperty("domainId", config.getHeader().domainId);
        System.setProperty("hostname", config.getHeader().hostname);
        System.setProperty("groupId", config.getHeader().groupId);
        System.setProperty("serviceId", config.getHeader().serviceId);
        System.setProperty("version", config.getHeader().version);
        // The long multiplier keeps the product from overflowing int. For example, 100 MB gives
        // 104857600 bytes.
        long maxDirSize = config.getDirSizeMb() * 1024L * 1024;

        // A zero or negative size clears any value left from an earlier configuration, so the
        // default applies.
        if (maxDirSize <= 0) {
            System.clearProperty(EVENTLOG_LOG4J_LOGGER + ".maxDiskSize");
            Trace.info("Invalid max disk size set for Event Loggging. Ignoring it and using default value");
        } else {
            System.setProperty(EVENTLOG_LOG4J_LOGGER + ".maxDiskSize", Long.toString(maxDirSize));
        }
        
        // An existing lineFeed property is kept; otherwise the platform line separator is used.
        if (System.getProperty("lineFeed") == null) {
            System.setProperty("lineFeed", String.format("%n"));
        }
        
        LoggerContext newContext = new LoggerContext(logContextName, null, configFile.toString());
        newContext.start();

        // Check to see if logger config has been created 
        LoggerConfig logConfig = newContext.getConfiguration().getLoggerConfig(EVENTLOG_LOG4J_LOGGER);
        
        // If logger context is empty, then log4j2 will return the rootLogger
        if (logConfig.getName().equals(EVENTLOG_LOG4J_LOGGER) && !logConfig.getAppenders().isEmpty()) {
            if (loggerContext != null) {
                LogManager.shutdown(loggerContext);
            }
            loggerContext = newContext;
            logger = newContext.getLogger(EVENTLOG_LOG4J_LOGGER);
        } else {
            // The new context is stopped before throwing, so nothing of it keeps running; the
            // previous context and logger stay in place.
            newContext.stop();
            throw new RuntimeException("Invalid Event Loggging configuration found at: " + configFile);
        }
    }

    @Override
    public void log(final Object... args) {
        // Read once: a newer instance may null the shared logger after this one's config check.
        final Logger current = logger;
        if (config.isEnabled() && current != null) {
            current.info(Utils.logToString(args));
        }
    }

    @Override
    public Config getConfig() {
        return config;
    }

    //
    // Implementation
    //
    private static final File defaultConfigFile = Paths.get(System.getProperty("VDISTDIR"), "/system/conf/loggers", "eventLog.yaml").toAbsolutePath().toFile();

    private static LoggerContext loggerContext = null;
    private static Logger logger = null;
    private static final String logContextName = "EventLogger";

    private final Config config;
}

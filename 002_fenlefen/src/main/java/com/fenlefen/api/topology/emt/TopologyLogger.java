package com.fenlefen.api.topology.emt;

import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Unless topology logging is enabled log4j is not used at all, ie no config
 * required, dependencies resolved etc. If topology logging is enabled but
 * fails to start then an exception will be thrown.
 *
 */
public class TopologyLogger implements Runnable {

    private static final String LOG_CONTEXT_NAME = "TopologyLogger";
    private static final String TOPOLOGY_LOG4J_LOGGER = "APIGatewayTopologyLog";
    /**
     * Resolved once at class load, so VDISTDIR must be set before this class is first used.
     */
    private static final File LOG_CONFIG_FILE = Paths.get(System.getProperty("VDISTDIR"), "/system/conf/loggers/topologyLog.yaml")
                                                     .toAbsolutePath()
                                                     .toFile();
    /**
     * The context and logger are static and shared across instances. A new instance shuts down the
     * previous context first.
     */
    private static LoggerContext loggerContext = null;
    private static Logger logger = null;

    private final TopologyLoggerConfig config;
    private final EmtTopology emtTopology;

    public TopologyLogger(TopologyLoggerConfig config, EmtTopology emtTopology) {
        stopLogger();       // in case this is being restarted
        this.config = config;
        this.emtTopology = emtTopology;
        if (config.enabled && config.writeToTopologyLog) {         // if logging is not enabled we don't need log4j objects
            startLogger();
        }
    }

    private void stopLogger() {
        if (loggerContext != null) {
            LogManager.shutdown(loggerContext);
            loggerContext = null;
            logger = null;
        }
    }

    /**
     * Throws if the config file is missing or invalid. The system properties are set before the
     * context is created so they are in place when the config loads.
     */
    private void startLogger() {
        if (!LOG_CONFIG_FILE.exists()) {
            throw new RuntimeException("Unable to find Topology Log config file: " + LOG_CONFIG_FILE);
        }
        System.setProperty(TOPOLOGY_LOG4J_LOGGER + ".dir", this.config.topologyLogDir);       // log4j substitutes this into the config file
        System.setProperty("domainId", Service.getInstance().getDomainID());
        loggerContext = new LoggerContext(LOG_CONTEXT_NAME, null, LOG_CONFIG_FILE.toString());
        loggerContext.start();
        // an unknown logger name yields a parent config, so the name has to be checked
        final LoggerConfig logConfig = loggerContext.getConfiguration().getLoggerConfig(TOPOLOGY_LOG4J_LOGGER);
        // A config with no appenders under the logger is also treated as invalid.
        if (logConfig.getName().equals(TOPOLOGY_LOG4J_LOGGER) && !logConfig.getAppenders().isEmpty()) {
            logger = loggerContext.getLogger(TOPOLOGY_LOG4J_LOGGER);
        }
        else {
            // Clears the half-built context so no static state survives a failed start.
            stopLogger();
            throw new RuntimeException("Invalid Topology Logging configuration found at: " + LOG_CONFIG_FILE);
        }
    }

    @Override
    public void run() {
        // When disabled, nothing is gathered or written.
        if (!this.config.enabled) {
            return;
        }
        try {
            final List<String> logRecords = EmtDomain.getLogRecords(this.config, this.emtTopology);
            // logger is null whenever the topology log was not started, so this check guards every
            // write.
            if (this.config.writeToTopologyLog && (logger != null)) {
                logRecords.forEach(line -> logger.info(line));
            }
            // Both destinations receive the same records when the destination is 3.
            if (this.config.writeToTraceLog) {
                logRecords.forEach(line -> Trace.always(line));
            }
        }
        catch (Exception e) {
            // Errors are traced at debug only, so repeated runs keep going after a failure.
            Trace.debug("Failed to write to topology log: " + e);
        }
    }
}

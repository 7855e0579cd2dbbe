/*
 * Writes event-log lines through a dedicated Log4j2 LoggerContext built from an XML config file.
 * The context and its logger are static, so all instances share them, and each construction either
 * replaces them or shuts them down. Before the new context starts, the constructor sets the output
 * directory, header fields and disk limit as JVM system properties. log formats its arguments with
 * Utils.logToString and writes them at info level.
 */
package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

class Log4j2EventLogger implements EventLogger
{
	private static final String EVENTLOG_LOG4J_LOGGER = "APIGatewayTxnEventLog";

	/**
	 * Resolved once, at class load, from the VDISTDIR system property. If that property is unset,
	 * Paths.get receives null and throws, which makes class initialisation fail.
	 */
	private static final File defaultConfigFile = Paths.get(System.getProperty("VDISTDIR"), "/system/conf/loggers", "eventLog.xml").toAbsolutePath().toFile();
	private static final String logContextName = "EventLogger";

	private static LoggerContext loggerContext = null;
	private static Logger logger = null;

	private final Config config;

	public Log4j2EventLogger(Config config)
	{
		this.config = config;

		// A disabled config stops the old context here; an enabled one replaces it once the new one
		// is valid.
		if (!config.isEnabled())
		{
			if (loggerContext != null)
			{
				LogManager.shutdown(loggerContext);
				loggerContext = null;
				logger = null;
			}
			return;
		}

		File configFile = config.getConfigFile();


		if(configFile == null)
		{
			configFile = defaultConfigFile;
		}

		if(configFile.exists() == false) 
		{
			throw new RuntimeException("Unable to find Event Log config file, " + configFile);
		}

		// These are global JVM properties and are set before the new context below is created, so
		// its configuration can see them.
		System.setProperty("APIGatewayTxnEventLog.dir", config.getOutputDir().getAbsolutePath());
		System.setProperty("domainId", config.getHeader().domainId);
		System.setProperty("hostname", config.getHeader().hostname);
		System.setProperty("groupId", config.getHeader().groupId);
		System.setProperty("serviceId", config.getHeader().serviceId);
		System.setProperty("version", config.getHeader().version);

		// The 1024L makes the product a long. For example, 2048 MB gives 2147483648 bytes, which
		// is past the int range.
		long maxDirSize = config.getDirSizeMb()*1024L*1024;
		// Zero or a negative MB value clears the property, so a limit from an earlier config is
		// not left behind.
		if(maxDirSize <=0 ) 
		{
			System.clearProperty("APIGatewayTxnEventLog.maxDiskSize");
			Trace.info("Invalid max disk size set for Event Loggging. Ignoring it and using default value");
		}
		else
		{
			System.setProperty("APIGatewayTxnEventLog.maxDiskSize", Long.toString(maxDirSize));
		}

		// Only set when absent, so a lineFeed already set elsewhere wins. String.format("%n")
		// gives the platform line separator.
		if (System.getProperty("lineFeed") == null) System.setProperty("lineFeed", String.format("%n"));


		LoggerContext newContext = new LoggerContext(logContextName, null,  configFile.toString());
		newContext.start();

		// Check named logger exists

		LoggerConfig logConfig = newContext.getConfiguration().getLoggerConfig("APIGatewayTxnEventLog");

		// getLoggerConfig falls back to the nearest configured parent when the name is missing.
		// The name check catches a missing logger, and the appender check catches a logger that
		// writes nowhere.
		if(logConfig.getName().equals("APIGatewayTxnEventLog") == false || logConfig.getAppenders().isEmpty()) 
		{
			// Only the new context is stopped; the previous context and logger stay in place.
			newContext.stop();
			throw new RuntimeException("Invalid Event Loggging configuration found at: " + configFile);
		}

		if (loggerContext != null)
		{
			LogManager.shutdown(loggerContext);
		}
		loggerContext = newContext;
		logger = loggerContext.getLogger(EVENTLOG_LOG4J_LOGGER);
	}

	public void log(Object ... args)
	{
		// Reads the shared static logger once into a local, so the null check and the info call
		// use the same reference even if another construction replaces it in between.
		Logger current = logger;
		// Checks this instance's own config, so an instance made from a disabled config stays
		// silent even after a later instance sets the shared logger.
		if (!config.isEnabled() || current == null)
		{
			return;
		}
		current.info(Utils.logToString(args));		
	} 

	public Config getConfig()
	{
		return config;
	}
}

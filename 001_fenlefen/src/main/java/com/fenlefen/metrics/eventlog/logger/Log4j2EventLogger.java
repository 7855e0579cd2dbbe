/*
 * Writes event records through a Log4j 2 logger, but only while the supplied Config is enabled.
 * The constructor points Log4j at the configured file and puts the output directory, header fields
 * and platform line separator into the inheritable thread context. log() then joins its arguments
 * into one string with Utils.logToString and logs it at info level.
 */
package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.metrics.eventlog.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

class Log4j2EventLogger implements EventLogger {

	private Logger logger;
	private Config config;
	
	public Log4j2EventLogger(Config config) {
		this.config = config;

		// When disabled, logger stays null, so log() must repeat this same check before using it.
		if (!config.isEnabled()) return;

		String configFile = "file:///" + config.getConfigFile().getAbsolutePath();
		// These properties have to be set before LogManager.getLogger below, because Log4j reads
		// them when it first initializes.
		System.setProperty("log4j.configurationFile", configFile);
		System.setProperty("isThreadContextMapInheritable", "true");
		ThreadContext.put("dir", config.getOutputDir().getAbsolutePath());
		ThreadContext.put("domainId", config.getHeader().domainId);
		ThreadContext.put("hostname", config.getHeader().hostname);
		ThreadContext.put("groupId", config.getHeader().groupId);
		ThreadContext.put("serviceId", config.getHeader().serviceId);
		ThreadContext.put("version", config.getHeader().version);
		ThreadContext.put("lineFeed", String.format("%n"));

		logger = LogManager.getLogger("APIGatewayTxnEventLog");
	}

	@Override
	public void log(Object... args) {
		if (!config.isEnabled()) return;

		logger.info(Utils.logToString(args));
	}

	@Override
	public Config getConfig() {
		return config;
	}

}

/*
 * Emits Open Traffic JSON events either through a dedicated log4j LoggerContext or through a
 * native stdout call, with all state held in static fields. configure, logWithJsonValue,
 * logJsonEvent and close synchronise on the class, so no event is written while the output is
 * being rebuilt. Each event starts with the fields from addLogEventHeaderInfo, including a
 * processInfo block fixed at class initialisation from the running service. Until configure
 * succeeds, and after close, every log call is dropped.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.common.util.EscapeJSON;
import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class OpenTrafficLogger {
    //
    // Open Traffic Event Logger writes events either through a log4j logger or to stdout.

    public static final String OPENTRAFFIC_TRACE_PREFIX = "Open Traffic Event log";
    public static final String OPENTRAFFIC_TRANSACTION_KEY = "transactionSummary";
    public static final String OPENTRAFFIC_PROCESS_KEY = "processInfo";
    public static final String OPENTRAFFIC_LEG_KEY = "transactionElement";
    public static final String OPENTRAFFIC_PROTOCOL_KEY = "protocolInfo";
    public static final String OPENTRAFFIC_CIRCUITPATH_KEY = "circuitPath";

    private static final String OPENTRAFFIC_LOG4J_LOGGER = "APIGatewayOpenTrafficEventLog";
    /**
     * Default log4j configuration path, resolved at class initialisation from the VDISTDIR system
     * property; the OpenTrafficLog.configurationFile property overrides it in configure.
     */
    private final static File defaultConfigFileLocation = Paths.get(System.getProperty("VDISTDIR"), "/system/conf/loggers/" + "openTrafficLog.xml").toAbsolutePath().toFile();

    private final static String logContextName = "OpenTrafficLogger";

    private static final long DEFAULT_MAX_FILE_SIZE = 20 * 1024 * 1024; // 20mb

    private static boolean enabled = false;
    private static OpenTrafficLoggerMethod method = OpenTrafficLoggerMethod.FILE;
    private static Logger logger = null;
    private static LoggerContext ctx = null;

    private static String hostname, domainId, groupId, groupName, serviceId, serviceName;
    private static final String version; // GW version
    private static final String headerInfoStr; // precomputed static values for headerinfo json
    static {
	Service service = Service.getInstance();
	// This block runs once, so if no service exists when the class initialises, every identity
	// field stays empty for the life of the class.
	if (service == null) {
	    hostname = serviceName = serviceId = groupName = groupId = domainId = "";
	}
	else {
	    hostname = service.getLocalHostName();
	    domainId = service.getDomainID();
	    groupId = service.getGroupID();
	    groupName = service.getGroupName();
	    serviceId = service.getID();
	    serviceName = service.getName();
	}
	version = "7.6.2 SP5";

	// Built once as a complete processInfo member, so each event only appends a ready string.
	StringBuffer b = new StringBuffer();
	b.append("\"").append(OPENTRAFFIC_PROCESS_KEY).append("\":{");
	b.append("\"hostname\":\"").append(EscapeJSON.escape(hostname));
	b.append("\",\"domainId\":\"").append(EscapeJSON.escape(domainId));
	b.append("\",\"groupId\":\"").append(EscapeJSON.escape(groupId));
	b.append("\",\"groupName\":\"").append(EscapeJSON.escape(groupName));
	b.append("\",\"serviceId\":\"").append(EscapeJSON.escape(serviceId));
	b.append("\",\"serviceName\":\"").append(EscapeJSON.escape(serviceName));
	b.append("\",\"version\":\"").append(EscapeJSON.escape(version)).append("\"");
	b.append("}");
	headerInfoStr = b.toString();
    }

    public static synchronized void configure(OpenTrafficConfig config) throws IOException {
	// Closing first resets state, so a configure that throws or finds logging disabled leaves the
	// logger off.
	close();
	if (!config.isEnabled()) return;
	method = config.getLoggerMethod();
	if (method == OpenTrafficLoggerMethod.FILE) {
	    File configFile = defaultConfigFileLocation;
	    if (System.getProperty("OpenTrafficLog.configurationFile") != null)
		configFile = Paths.get(System.getProperty("OpenTrafficLog.configurationFile")).toAbsolutePath().toFile();
	    if (!configFile.exists())
		throw new RuntimeException("Unable to find Open Traffic Log config file, " + configFile);

	    // These values are set as JVM system properties before the LoggerContext is created from
	    // the file below.
	    System.setProperty("groupId", groupId);
	    System.setProperty("serviceId", serviceId);
	    System.setProperty(OPENTRAFFIC_LOG4J_LOGGER + ".dir", Paths.get(config.getOpenTrafficLogDir()).toAbsolutePath().toString());

	    // work out file and directory sizes
	    long maxFileSize = DEFAULT_MAX_FILE_SIZE;

	    // Cast to long before multiplying so large values cannot overflow int: 4096 MB gives
	    // 4294967296. For 30 MB the limit is 31457280 and files stay at 20 MB; for 10 MB it is
	    // 10485760, not above 20971520, so each file is capped at 5242880.
	    long maxDirSize = (long)config.getDiskSizeMax() * 1024 * 1024;
	    if (maxDirSize <= 0) {
	    	System.clearProperty(OPENTRAFFIC_LOG4J_LOGGER + ".maxDiskSize");
	    	Trace.info("Invalid max disk size set for Open Traffic Log. Ignoring it and using default value");
	    } else {
		if (maxDirSize <= maxFileSize)
		    maxFileSize = Math.floorDiv(maxDirSize, 2);

		System.setProperty(OPENTRAFFIC_LOG4J_LOGGER + ".maxDiskSize", Long.toString(maxDirSize));
		if (Trace.isDebugEnabled())
		    Trace.debug(OPENTRAFFIC_TRACE_PREFIX + " max disk size: " + maxDirSize);
	    }
	    System.setProperty(OPENTRAFFIC_LOG4J_LOGGER + ".maxFileSize", Long.toString(maxFileSize));
	    if (Trace.isDebugEnabled())
		Trace.debug(OPENTRAFFIC_TRACE_PREFIX + " max file size: " + maxFileSize);

	    // A separately named context keeps these loggers apart from the process's other log4j
	    // configuration; start loads the file.
	    ctx = new LoggerContext(logContextName, null, configFile.toString());
	    ctx.start();

	    // log4j returns the nearest ancestor config when the name has no entry of its own, so the
	    // name is compared as well as the appender list.
	    LoggerConfig logConfig = ctx.getConfiguration().getLoggerConfig(OPENTRAFFIC_LOG4J_LOGGER);

	    // Disable logging if we don't have an appender for our logger.
	    if (!logConfig.getName().equals(OPENTRAFFIC_LOG4J_LOGGER) || logConfig.getAppenders().isEmpty()) {
		close();
		throw new RuntimeException("Invalid Open Traffic log configuration found at: " + configFile);
	    }

	    logger = ctx.getLogger(OPENTRAFFIC_LOG4J_LOGGER);
	}
	// STDOUT reaches here without any file setup; only this line turns logging on.
	enabled = true;

    }

    public static boolean isEnabled() { return enabled; }

    public static void addLogEventHeaderInfo(StringBuffer b, String cid, String timestamp) {
	// The timestamp is appended raw, so it must already be valid JSON, such as a millisecond
	// count.
	b.append("\"timestamp\":").append(timestamp);

	if (cid != null) {
	    b.append(",\"correlationId\":");
	    // An id that begins with a quote is taken as an already quoted JSON string; otherwise abc
	    // is escaped and wrapped in quotes, and a null id omits the member.
	    if (cid.startsWith("\"")) {
		b.append(cid);
	    }
	    else {
		b.append("\"").append(EscapeJSON.escape(cid)).append("\"");
	    }
	}

	// Callers open the object beforehand and append the remaining members and the closing brace
	// afterwards.
	b.append(",").append(headerInfoStr);
    }

    private static final native void logToStdout(String message);

    //
    // used to log everything other than the full transaction summary
    // the transaction summary is built via a series of calls to addLogEventHeaderInfo -> logJsonEvent
    public static synchronized void logWithJsonValue(String id, String name, String jsonValue) {
	if (!enabled) return;
	StringBuffer b = new StringBuffer("{");
	addLogEventHeaderInfo(b, id, Long.toString(System.currentTimeMillis()));
	// name is escaped but jsonValue is inserted unchanged, so it must be valid JSON.
	b.append(",\"").append(EscapeJSON.escape(name)).append("\":").append(jsonValue).append("}");
	logJsonEvent(b.toString());
    }
    //
    // used for logging the transaction summary
    public static synchronized void logJsonEvent(String jsonEvent) {
	if (!enabled) return;
	// FILE output needs the logger built by configure; while it is null the event is dropped.
	switch (method) {
	case FILE:
	    if (logger != null) logger.info(jsonEvent);
	    break;
	case STDOUT:
	    logToStdout(jsonEvent);
	    break;
	}
    }
    protected static synchronized void close() {
	// Cleared first so later log calls are dropped until configure succeeds again; the log4j
	// context is then stopped and released.
	enabled = false;
	if (ctx != null) ctx.stop();
	ctx = null;
	logger = null;
    }    
}

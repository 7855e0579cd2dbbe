/*
 * Writes JSON open-traffic events either through a private Log4j context loaded from a YAML file
 * or through a native standard-output call. configure must run first. It stops any previous
 * context, and only on success does it set enabled; until then both log methods drop every event.
 * A static block reads host and service identity once from the service registry and builds a fixed
 * processInfo JSON fragment that every event header reuses. configure, close and the two log
 * methods are synchronized on the class, so reconfiguration and writes never interleave.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.util.EscapeJSON;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class OpenTrafficLogger
{
	public static final String OPENTRAFFIC_TRACE_PREFIX = "Open Traffic Event log";
	public static final String OPENTRAFFIC_TRANSACTION_KEY = "transactionSummary";
	public static final String OPENTRAFFIC_PROCESS_KEY = "processInfo";
	public static final String OPENTRAFFIC_LEG_KEY = "transactionElement";
	public static final String OPENTRAFFIC_PROTOCOL_KEY = "protocolInfo";
	public static final String OPENTRAFFIC_CIRCUITPATH_KEY = "circuitPath";

	private static final String OPENTRAFFIC_LOG4J_LOGGER = "APIGatewayOpenTrafficEventLog";
	/**
	 * Resolved once at class load from the VDISTDIR system property; configure uses it only when
	 * OpenTrafficLog.configurationFile is not set.
	 */
	private static final File defaultConfigFileLocation;  // Depends on VDISTDIR
	private static final String logContextName = "OpenTrafficLogger";
	/**
	 * 20 MiB, or 20,971,520 bytes; the per-file cap unless a smaller disk limit halves it in
	 * configure.
	 */
	private static final long DEFAULT_MAX_FILE_SIZE = 20 * 1024 * 1024;

	private static boolean enabled = false;
	private static OpenTrafficLoggerMethod method = OpenTrafficLoggerMethod.FILE;
	private static Logger logger = null;
	private static LoggerContext ctx = null;

	private static String hostname;
	private static  String domainId;
	private static  String groupId;
	private static  String groupName;
	private static  String serviceId;
	private static  String serviceName;
	static {
		// With no ServiceHelper registered, all six identity fields become empty strings, so the
		// header below still builds.
		ServiceHelper serviceHelper = (ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
		if (serviceHelper == null) {
			hostname = serviceName = serviceId = groupName = groupId = domainId = "";
		} else {
			ServiceInfo serviceInfo = serviceHelper.getServiceInfo();
			hostname = serviceInfo.getHostName();
			domainId = serviceInfo.getDomainID();
			groupId = serviceInfo.getGroupID();
			groupName = serviceInfo.getGroupName();
			serviceId = serviceInfo.getID();
			serviceName = serviceInfo.getName();
		}
	}
	private static final String version = "7.7.20240530";
	private static final String headerInfoStr;
	
	static {
		// Static initializers run in textual order, so the identity fields set in the block above
		// are already filled when the header is built here.
		defaultConfigFileLocation = (Paths.get(System.getProperty("VDISTDIR"), "/system/conf/loggers/openTrafficLog.yaml").toAbsolutePath().toFile());
					
		// Produces "processInfo":{"hostname":"…",…,"version":"…"} with every value escaped, and no
		// outer braces so it can sit inside an event object.
		StringBuffer b = new StringBuffer();
		b.append("\"").append(OPENTRAFFIC_PROCESS_KEY).append("\":{");
		b.append("\"hostname\":\"").append(EscapeJSON.escape(hostname));
		b.append("\",\"domainId\":\"").append(EscapeJSON.escape(domainId));
		b.append("\",\"groupId\":\"").append(EscapeJSON.escape(groupId));
		b.append("\",\"groupName\":\"").append(EscapeJSON.escape(groupName));
		b.append("\",\"serviceId\":\"").append(EscapeJSON.escape(serviceId));
		b.append("\",\"serviceName\":\"").append(EscapeJSON.escape(serviceName));
		b.append("\",\"version\":\"").append(EscapeJSON.escape(version));
		b.append("\"}");
		headerInfoStr = b.toString();
	}

	public static synchronized void configure(OpenTrafficConfig config) throws IOException {
		// Closing first means a reconfigure never leaves the old context running, and a disabled
		// config returns with logging off.
		close();
		
		if (!config.isEnabled()) return;
		method = config.getLoggerMethod();
		
        if (method == OpenTrafficLoggerMethod.FILE) {
	        File configFile = defaultConfigFileLocation;
	        if (System.getProperty("OpenTrafficLog.configurationFile") != null) {
	        	configFile = (Paths.get(System.getProperty("OpenTrafficLog.configurationFile"))).toAbsolutePath().toFile();
	        }
	        if (!configFile.exists()) {
	            throw new RuntimeException("Unable to find Open Traffic Log config file, " + configFile);
	        }

	        // Set before the LoggerContext is built, so a configuration that reads system
	        // properties sees these values.
	        System.setProperty("groupId", groupId);
	        System.setProperty("serviceId", serviceId);
	        System.setProperty(OPENTRAFFIC_LOG4J_LOGGER + ".dir", (Paths.get(config.getOpenTrafficLogDir()).toAbsolutePath().toString()));

			long maxFileSize = DEFAULT_MAX_FILE_SIZE;
			// The config value is in MiB. For example, 10 becomes 10,485,760 bytes, which is below
			// 20 MiB, so the file cap drops to 5,242,880. A value of zero or less clears the
			// property and leaves the file cap at 20 MiB.
			long maxDirSize = config.getDiskSizeMax() * (1024L * 1024L);
			if (maxDirSize <= 0) {
				System.clearProperty(OPENTRAFFIC_LOG4J_LOGGER + ".maxDiskSize");
				Trace.info("Invalid max disk size set for Open Traffic Event Log. Ignoring it and using default value");
			}
			else
			{
				if (maxDirSize <= maxFileSize) {
					// Halving keeps room for at least two files inside the directory limit.
					maxFileSize = Math.floorDiv(maxDirSize, 2);
				} 

				System.setProperty(OPENTRAFFIC_LOG4J_LOGGER + ".maxDiskSize", Long.toString(maxDirSize));
				if (Trace.isDebugEnabled())
					Trace.debug(OPENTRAFFIC_TRACE_PREFIX + " max disk size: " + maxDirSize);
			}

			System.setProperty(OPENTRAFFIC_LOG4J_LOGGER + ".maxFileSize", Long.toString(maxFileSize));
			if (Trace.isDebugEnabled())
				Trace.debug(OPENTRAFFIC_TRACE_PREFIX + " max file size: " + maxFileSize);
			
	        // Load up the file config
	        ctx = new LoggerContext(logContextName, null, configFile.toString());
	        // Starting the context is what loads and applies the YAML file.
	        ctx.start();
	        LoggerConfig logConfig = ctx.getConfiguration().getLoggerConfig(OPENTRAFFIC_LOG4J_LOGGER);
	        // getLoggerConfig falls back to an ancestor config when the named logger is absent, so
	        // a name mismatch means the file never defines it. Closing before the throw leaves ctx
	        // null and enabled false.
	        if (!logConfig.getName().equals(OPENTRAFFIC_LOG4J_LOGGER) || logConfig.getAppenders().isEmpty()) {
	        	close();
	            throw new RuntimeException("Invalid Open Traffic log configuration found at: " + configFile);
	        }

	        // Grab a logger
	        logger = ctx.getLogger(OPENTRAFFIC_LOG4J_LOGGER);
        }
        
        // For STDOUT this is reached with no context or logger, since output goes through
        // logToStdout.
        enabled = true;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * The timestamp is inserted raw, so it must already be valid JSON. A cid beginning with a
	 * quote is taken as already quoted JSON and is not escaped; a null cid omits the field. For
	 * example, cid abc and timestamp 1700 give
	 * "timestamp":1700,"correlationId":"abc","processInfo":{…}.
	 */
	public static void addLogEventHeaderInfo(StringBuffer b, String cid, String timestamp) {
		b.append("\"timestamp\":").append(timestamp);

		if (cid != null) {
			b.append(",\"correlationId\":");
			if (cid.startsWith("\"")) {
				b.append(cid);
			} else {
				b.append("\"").append(EscapeJSON.escape(cid)).append("\"");
			}
		}

		b.append(",").append(headerInfoStr);
	}
	
    /**
     * Implemented natively, outside Java; it is the only output path for STDOUT.
     */
    private final static native void logToStdout(String message);

	/**
	 * The name is escaped but jsonValue is appended raw. The result is {header,"name":value}
	 * stamped with the current epoch milliseconds.
	 */
	public static synchronized void logWithJsonValue(String id, String name, String jsonValue) {
		if (!enabled) return;

		StringBuffer b = new StringBuffer("{");

		addLogEventHeaderInfo(b, id, Long.toString(System.currentTimeMillis()));

		b.append(",\"").append(EscapeJSON.escape(name)).append("\":").append(jsonValue).append("}");

		switch (method) {
		case FILE:
			// logger is non-null only after a FILE configure has succeeded.
			if (logger != null) logger.info(b.toString());
			break;
		case STDOUT:
			logToStdout(b.toString());
			break;
		}
	}
	
	/**
	 * The event is passed through unchanged, so the caller supplies the whole JSON object, header
	 * included.
	 */
	public static synchronized void logJsonEvent(String jsonEvent) {
		if (!enabled) return;

		switch (method) {
		case FILE:
			if (logger != null) logger.info(jsonEvent);
			break;
		case STDOUT:
			logToStdout(jsonEvent);
			break;
		}
	}
	
	/**
	 * Leaves method unchanged; only enabled, the context and the logger are reset.
	 */
	protected static synchronized void close() {		
		enabled = false;
		if (ctx != null) ctx.stop();
		ctx = null;
		logger = null;
	}
}

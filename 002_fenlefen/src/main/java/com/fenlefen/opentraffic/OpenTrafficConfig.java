/*
 * Holds the Open Traffic event log settings and exposes them through a static instance. configure
 * reads the enabled flag and logger method from the entity, lets APIGW_LOG_OPENTRAFFIC_OUTPUT
 * override them, then picks the payload storage method (only when enabled, with
 * APIGW_LOG_OPENTRAFFIC_PAYLOAD as an override) and writes the results back into the entity before
 * calling super.configure. It then resolves the log directory, builds the payload storage,
 * publishes itself as the instance and configures OpenTrafficLogger. createPayloadWriter delegates
 * to the storage chosen there.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class OpenTrafficConfig extends NativeModule {

	public static final String ENV_PAYLOAD_CONF = "APIGW_LOG_OPENTRAFFIC_PAYLOAD";
	public static final String ENV_OUTPUT_CONF = "APIGW_LOG_OPENTRAFFIC_OUTPUT";
	
	static {
		// Both native libraries load during class initialisation, before the default instance
		// below is built.
		System.loadLibrary("opsdb");
		System.loadLibrary("vlogger");
	}
	
	/**
	 * Volatile, so threads that call getInstance see the configured object once configure replaces
	 * this default.
	 */
	private static volatile OpenTrafficConfig instance = new OpenTrafficConfig();

	public static OpenTrafficConfig getInstance() {
		return instance;
	}

	private boolean enabled = false;
	private boolean trafficMonitoringEnabled = true;
	private String openTrafficLogDir = "";
	/**
	 * Null until configure runs, so createPayloadWriter needs a prior configure.
	 */
	private PayloadStorage storage;
	private int diskSizeMax = 0;
	private int diskSizePollFreq = 0;
	private PayloadStorageMethod storageMethod = PayloadStorageMethod.NONE;
	private OpenTrafficLoggerMethod loggerMethod = OpenTrafficLoggerMethod.FILE;
	
	
	public OpenTrafficConfig() {
		super();
	}


	@Override
	public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
		// Traffic monitoring keeps its default of true when the monitor entity is absent.
		Entity tm = pack.getEntity("/[OPDbConfig]name=Traffic Monitor");
		if(null != tm) {
			this.trafficMonitoringEnabled = tm.getBooleanValue("enabled");
		}
		enabled = e.getBooleanValue("enabled");
		// valueOf throws IllegalArgumentException when the stored name matches no constant.
		loggerMethod = OpenTrafficLoggerMethod.valueOf(e.getStringValue("eventLogMethod"));
		
		String envOutput = System.getenv(ENV_OUTPUT_CONF);
		// The output variable, matched case-insensitively, overrides the entity: "file" or
		// "stdout" also enables the log, "none" disables it, and any other value is reported and
		// ignored.
		if(null != envOutput) {
			if(envOutput.equalsIgnoreCase("file")) {
				loggerMethod = OpenTrafficLoggerMethod.FILE;
				enabled = true;
			} else if(envOutput.equalsIgnoreCase("stdout")) {
				loggerMethod = OpenTrafficLoggerMethod.STDOUT;
				enabled = true;
			} else if(envOutput.equalsIgnoreCase("none")) {
				enabled = false;
			} else {
				Trace.error("Ignoring invalid value '" + envOutput + "' of variable " + ENV_OUTPUT_CONF);
			}
			
			// Written back even for an invalid variable value; in that case the entity keeps the
			// values it already held.
			e.setStringField("eventLogMethod", loggerMethod.name());
			e.setBooleanField("enabled", enabled);
		}
		
		// The payload variable is read only when the log is enabled and accepts "true" or "false"
		// in any case; for example, TRUE selects FILESYSTEM. A disabled log always gets NONE.
		if(enabled) {
			storageMethod = PayloadStorageMethod.valueOf(e.getStringValue("payloadStorageMethod"));
			String envStorage = System.getenv(ENV_PAYLOAD_CONF);
			if(null != envStorage) {
				if(envStorage.equalsIgnoreCase("true")) {
					storageMethod = PayloadStorageMethod.FILESYSTEM;
				} else if(envStorage.equalsIgnoreCase("false")) {
					storageMethod = PayloadStorageMethod.NONE;
				} else {
					Trace.error("Ignoring invalid value '" + envStorage + "' of variable " + ENV_PAYLOAD_CONF);
				}
			}
		} else {
			storageMethod = PayloadStorageMethod.NONE;
		}
		
		// Stored in the entity so the super.configure call below reads the final storage method.
		e.setStringField("payloadStorageMethod", storageMethod.name());
		
		// Call super.configure after the entity fields have been updated
		super.configure(pack, e);
		
		Selector<String> eventLogSelector = new Selector<String>(
				e.getStringValue("openTrafficLogDir"), String.class);
		// Selector expands the configured directory string against an empty dictionary.
		this.openTrafficLogDir = eventLogSelector.substitute(Dictionary.empty);

		Trace.info("Open Traffic Event log" + (enabled ? " enabled" : " disabled"));
		if (this.enabled) {
			Trace.info("Open Traffic Event log payload storage " + (storageMethod != PayloadStorageMethod.NONE ? "enabled" : "disabled"));
		}
		if (Trace.isDebugEnabled()) Trace.debug(toString());
		// Any storage method other than FILESYSTEM falls back to PayloadStorageImplNone.
		switch (storageMethod) {
		case FILESYSTEM: 
			Selector<String> directorySelector = new Selector<>(e.getStringValue("fileSystemStoragePath"), String.class);
			storage = new PayloadStorageImplFilesystem(directorySelector.substitute(Dictionary.empty));
			break;
		case NONE: 
		default: 
			storage = new PayloadStorageImplNone();
			break;
		}
		
		this.diskSizeMax = e.getIntegerValue("dirSizeMb");
		this.diskSizePollFreq = e.getIntegerValue("dirSizePollFrequencySecs");
		
		// Replace the default instance with the configured one
		instance = this;
	
		try {
			// Logger setup runs last, after the instance is published. An IOException is rethrown
			// as an EntityStoreException with the cause attached.
			OpenTrafficLogger.configure(this);
		} catch (IOException ex) {
			throw new EntityStoreException("Failed to configure Open Traffic logger", ex);
		}
	}

	@Override
	public void unload() {
		// The logger is closed before the native module unloads.
		OpenTrafficLogger.close();
		super.unload();
	}

	/**
	 * Passes id, legNo and the direction flag unchanged to the storage chosen in configure.
	 */
	public PayloadStorageWriter createPayloadWriter(String id, int legNo, boolean received) throws IOException {
		return storage.createPayloadWriter(id, legNo, received);
	}

	public boolean isEnabled() {
		return this.enabled;
	}


	public boolean isTrafficMonitoringEnabled() {
	    return trafficMonitoringEnabled;
	}


	public String getOpenTrafficLogDir() {
		return openTrafficLogDir;
	}


	public int getDiskSizeMax() {
		return diskSizeMax;
	}


	public int getDiskSizePollFreq() {
		return diskSizePollFreq;
	}


	public OpenTrafficLoggerMethod getLoggerMethod() {
		return loggerMethod;
	}


	@Override
	public String toString() {
		// Reports only the enabled flag.
		return "Open Traffic Event log config [enabled=" + enabled + "]";
	}

}

/*
 * Builds the effective Open Traffic event log settings from a configuration entity, letting two
 * environment variables override the stored output and payload choices and writing the effective
 * values back into the entity. It then picks a payload storage implementation, resolves the log
 * directory and size limits, and hands itself to OpenTrafficLogger.configure to set up output.
 * Legs of traffic obtain payload writers through the shared instance returned by getInstance.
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
    public final static String ENV_PAYLOAD_CONF = "APIGW_LOG_OPENTRAFFIC_PAYLOAD";
    public final static String ENV_OUTPUT_CONF = "APIGW_LOG_OPENTRAFFIC_OUTPUT";
    static {
	// Native libraries are loaded when the class is first initialised, before the shared instance
	// below is created.
	System.loadLibrary("opsdb");
	System.loadLibrary("vlogger");
    }

    private static volatile OpenTrafficConfig instance = new OpenTrafficConfig();

    //
    // config variables

    private boolean enabled = false;
    private String openTrafficLogDir = "";
    private PayloadStorageMethod storageMethod = PayloadStorageMethod.NONE;
    private OpenTrafficLoggerMethod loggerMethod = OpenTrafficLoggerMethod.FILE;
    private PayloadStorage storage;
    private int diskSizeMax = 0;
    private int diskSizePollFreq = 0;

    public static OpenTrafficConfig getInstance() {
	return instance;
    }

    public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
	enabled = e.getBooleanValue("enabled");
	// valueOf needs the stored string to be an exact enum constant name, otherwise it throws
	// IllegalArgumentException.
	loggerMethod = OpenTrafficLoggerMethod.valueOf(e.getStringValue("eventLogMethod"));

	//
	// Check environment variable APIGW_LOG_OPENTRAFFIC_OUTPUT
	String envOutput = System.getenv(ENV_OUTPUT_CONF);
	// The output variable wins over the entity: stored FILE and disabled with the variable set to
	// Stdout gives STDOUT and enabled, while none only disables and keeps the stored method.
	if (envOutput != null) {
	    if (envOutput.equalsIgnoreCase("file")) {
		loggerMethod = OpenTrafficLoggerMethod.FILE;
		enabled = true;
	    }
	    else if (envOutput.equalsIgnoreCase("stdout")) {
		loggerMethod = OpenTrafficLoggerMethod.STDOUT;
		enabled = true;
	    }
	    else if (envOutput.equalsIgnoreCase("none")) {
		enabled = false;
	    }
	    else {
		Trace.error("Ignoring invalid value '" + envOutput + "' of variable " + ENV_OUTPUT_CONF);
	    }
	    // update eventlog enums.
	    e.setStringField("eventLogMethod", loggerMethod.name());
	    // The entity is rewritten whenever the variable is set, even when its value was ignored,
	    // so it always matches the effective settings.
	    e.setBooleanField("enabled", enabled);
	}

	// Payload storage is only read, and the payload variable only honoured, when logging ends up
	// enabled; disabled logging stores no payloads.
	if (enabled) {
	    storageMethod = PayloadStorageMethod.valueOf(e.getStringValue("payloadStorageMethod"));

	    //
	    // Check environment variable APIGW_LOG_OPENTRAFFIC_PAYLOAD
	    String envStorage = System.getenv(ENV_PAYLOAD_CONF);
	    if (envStorage != null) {
		if (envStorage.equalsIgnoreCase("true"))
		    storageMethod = PayloadStorageMethod.FILESYSTEM;
		else if (envStorage.equalsIgnoreCase("false"))
		    storageMethod = PayloadStorageMethod.NONE;
		else
		    Trace.error("Ignoring invalid value '" + envStorage + "' of variable " + ENV_PAYLOAD_CONF);
	    }
	}
	else {
	    storageMethod = PayloadStorageMethod.NONE;
	}
	// Update the payload config
	e.setStringField("payloadStorageMethod", storageMethod.name());

	super.configure(pack, e);

	Selector<String> eventLogSelector = new Selector(e.getStringValue("openTrafficLogDir"), (Class) String.class);
	// The directory setting may hold a selector expression, resolved once here against an empty
	// dictionary.
	openTrafficLogDir = (String)eventLogSelector.substitute(Dictionary.empty);
 
	Trace.info(OpenTrafficLogger.OPENTRAFFIC_TRACE_PREFIX + (enabled ? " enabled" : " disabled"));
	if (enabled) {
	    Trace.info(OpenTrafficLogger.OPENTRAFFIC_TRACE_PREFIX + " payload storage "+
		       (storageMethod != PayloadStorageMethod.NONE ? "enabled" : "disabled"));
	}
	if (Trace.isDebugEnabled()) {
	    Trace.debug(toString());
	}

	// Any method other than FILESYSTEM gets the storage implementation that writes nothing, so
	// createPayloadWriter has a storage once configure gets this far.
	switch (storageMethod) {
	case FILESYSTEM: {
	    Selector<String> directorySelector = new Selector(e.getStringValue("fileSystemStoragePath"),
							      (Class) String.class);
	    storage =
		new PayloadStorageImplFilesystem((String)directorySelector.substitute(Dictionary.empty));
	    break;
	}
	case NONE:
	default:
	    storage = new PayloadStorageImplNone();
	    break;
	}
	// dirSizeMb is in megabytes; OpenTrafficLogger multiplies it by 1024*1024 and treats zero or
	// less as unset.
	diskSizeMax = e.getIntegerValue("dirSizeMb");
	diskSizePollFreq = e.getIntegerValue("dirSizePollFrequencySecs");
	// Published only once storage is set, so request threads never see a null storage.
	instance = this;
	// An IOException from the logger is wrapped as EntityStoreException; the RuntimeException it
	// throws for a missing or invalid log configuration passes through unwrapped.
	try {
	    OpenTrafficLogger.configure(this);
	} catch (IOException io) {
	    throw new EntityStoreException("Failed to configure Open Traffic logger", io);
	}
    }

    public void unload() {
	// The logger is closed before the native module unloads.
	OpenTrafficLogger.close();
	super.unload();
    }

    public PayloadStorageWriter createPayloadWriter(String id, int legNo, boolean received) throws IOException {
	return storage.createPayloadWriter(id, legNo, received);
    }
    public boolean isEnabled() {
	return enabled;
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

    public String toString() {
	return OpenTrafficLogger.OPENTRAFFIC_TRACE_PREFIX + " config [enabled="+enabled+"]";
    }
}

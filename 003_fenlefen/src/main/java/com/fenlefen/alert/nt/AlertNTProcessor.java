package com.fenlefen.alert.nt;

import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.alert.AlertMessage;
import com.fenlefen.alert.SlaBreachAlertMessage;
import com.fenlefen.alert.SlaClearAlertMessage;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

/**
 * Implementation of a Windows NT Event Alert based on the generic AlertMessage
 * interface.
 *
 * Each alert registers an event source on the configured server, reports the
 * event through the returned handle and deregisters the source again.
 *
 */
public class AlertNTProcessor extends AlertBaseProcessor {
    /**
     * Event types passed to reportEvent, chosen from the alert level or SLA subclass in process.
     */
    public static int NT_SUCCESS     = 0x00000000; // Success
    public static int NT_INFORMATION = 0x00000001; // Information
    public static int NT_WARNING     = 0x00000002; // Warning
    public static int NT_ERROR       = 0x00000003; // Error

    /** Declare integer values that will match the alert message categories. */
    public final static int UNKNOWN_CATEGORY = 1;
    public final static int CIRCUIT_CATEGORY = 2;
    public final static int SLA_CATEGORY = 3;

    /** Declare event IDs. */
    public final static int UNKNOWN_EVENT_ID = 1;
    public final static int CIRCUIT_EVENT_ID = 2;
    public final static int SLA_BREACH_EVENT_ID = 3;
    public final static int SLA_CLEAR_EVENT_ID = 4;

    ResourceBase bundle = new ResourceBase(getClass());

    /**
     * Native methods. They are usable only after loadNativeLibrary has run, which process does
     * first on every call.
     */
    static native int registerEventSource(String serverUncName, String sourceName);
    static native void reportEvent(int handle, String[] messages, int messageType, int category, int eventId);
    static native void deregisterEventSource(int handle);
    
    /** Event source name: service title followed by the version. */
    private final static String alertLogSourceName = new StringBuilder().append(Service.getInstance().getTitle()).append(" ").append("7.1.1").toString();
    
    private String alertServerUncName;

    public void configure(EntityStore es, Entity obj, PasswordCipher cipher)
            throws EntityStoreException {

    	// Library name used by loadNativeLibrary.
    	nativeLibrary = "nteventlog";
    	
        alertServerUncName = obj.getStringValue("serverUncName");
        
        // Make sure that the server name is at least an emptyString because
        // it will be used in a native call.
        if (alertServerUncName == null)
            alertServerUncName = "";

        if (Trace.isDebugEnabled())
            Trace.debug("AlertNT.configure: alertServerUncName=[" + alertServerUncName + "]");
    }
    
    /**
     * Decides the type of information that will be sent to the Windows Event Log. This depends on the 
     * type of alert message that is passed, its category and its Id. In order an alert message is classified as the 
     * parameter passed to this method, it needs to be an instance of one of the alert messages classes or the 
     * severity must be set at the time of building the message to one of (WARN, ERROR, or INFO) 
     * @param message
     */
    public void process(AlertMessage message) {
    	
    	// Loads the native library to be able to use native code
    	loadNativeLibrary();
    	
        int handle;        
        int messageType = NT_INFORMATION;
        int category = UNKNOWN_CATEGORY;
        int eventId = UNKNOWN_EVENT_ID;
        
        // if message is of type slaclear, respect it previous to determine the severity.
        if (message instanceof SlaClearAlertMessage) {
        	// The SLA subclass checks come before the level switch, so a breach is always a
        	// warning and a clear always information, whatever the level.
        	messageType = NT_INFORMATION;
        	category = SLA_CATEGORY;
        	eventId = SLA_CLEAR_EVENT_ID;        	
        	// if message is of type sla breach, handle it
        } else if (message instanceof SlaBreachAlertMessage) {
        	messageType = NT_WARNING;
        	category = SLA_CATEGORY;
        	eventId = SLA_BREACH_EVENT_ID;        		
        // Default to the traditional algorithm to determine the type of event to send
        } else {
        	int alertType = message.getAlertLevel();
        	// WARN maps to warning and INFO to information. ERROR and any unknown level map to
        	// error, e.g. level 7 is reported as NT_ERROR in the circuit category.
        	switch (alertType) {
        	case AlertMessage.WARN:
        		messageType = NT_WARNING;
        		break;
        	case AlertMessage.INFO:
        		messageType = NT_INFORMATION;
        		break;
        	default:
        		messageType = NT_ERROR;
        		break;
        	}
        	category = CIRCUIT_CATEGORY;
        	eventId = CIRCUIT_EVENT_ID;
        }

        
        handle = 0;
        // Let's Catch any exception so that other alerts can keep running
        try {
            // Register, report and deregister run on every alert. Once register succeeds, the source
            // is always deregistered. If register or report throws an Exception, only the message
            // text is traced, and the alert is dropped. Errors such as UnsatisfiedLinkError pass up
            // to AlertManager, which traces them.
            handle = registerEventSource(alertServerUncName, alertLogSourceName);
            try {
                reportEvent(handle, new String[] { message.getAlertMessage() }, messageType, category, eventId);
            } finally {
                deregisterEventSource(handle);
            }
        } catch(Exception e) {
        	Trace.error(e.getMessage());
        }
    }
}

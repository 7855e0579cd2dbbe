/*
 * Sends alert text to a syslog host. configure reads the host and facility name from the entity
 * and builds one SyslogQuietWriter. process reuses that writer for every alert, at a severity
 * mapped from the alert level. Write failures are traced, not thrown, so an unreachable host does
 * not break the caller.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertMessage;
import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.IOException;

/**
 * This is Unix Syslog Alerting. Logs to the configured syslog host.
 */
public class AlertSyslogProcessor extends AlertBaseProcessor {
  
  /**
   * Stays null until configure runs; process dereferences it, so configure has to be called first.
   */
  private SyslogQuietWriter sqw = null;


	@Override
	public void configure(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException 
	{
	  	String syslogHost = obj.getStringValue("host");
	  	String facilityName = obj.getStringValue("facility");
	  	
	  	sqw = SyslogQuietWriter.createWriter(syslogHost, facilityName);
  	
		if ( Trace.isDebugEnabled() ) 
			Trace.debug ("AlertSyslog.configure: Setting Syslog Host to : "+syslogHost+" and facility to : "+sqw.getSyslogFacility());
	}

	@Override
	public void process(AlertMessage message) {
	  String alertMsg = message.getAlertMessage();

		try {
			sqw.write(alertMsg, getSysLogLevel (message));
			Trace.debug ("Sent this message to SYSLOG : "+alertMsg);
		} catch (IOException ioe) {
			Trace.error("syslog alert failed", ioe);
		}

	}
	
	  // Maps the alert level to a syslog severity (3 = error, 4 = warning, 6 = info).
	  private int getSysLogLevel (AlertMessage message)
	  {
	    int level = message.getAlertLevel();

	    switch (level)
	    {
	      case AlertMessage.ERROR: return 3; 
	      case AlertMessage.WARN: return 4; 
	      case AlertMessage.INFO: return 6; 
	      // Unrecognized levels fall back to warning.
	      default: return 4;
	    }
	  }

}

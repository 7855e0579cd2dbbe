/*
 * Sends alert text to the syslog daemon on the local host. configure opens the log once, using the
 * facility read from the entity. Each later process call then writes one message at a severity
 * mapped from the alert level.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertMessage;
import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.system.Syslog;
import com.fenlefen.trace.Trace;

public class AlertLocalUnixSyslogProcessor extends AlertBaseProcessor {

	@Override
	public void configure(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException 
	{
	  String facilityName = obj.getStringValue("facility");
	  // The stored facility name is turned into the numeric facility code that Syslog.openLog is
	  // given.
	  int sysLogFacility = SysLogUtil.getFacility(facilityName);
	  Trace.debug("opening a connection to local syslog for alerting: " + facilityName);
	  Syslog.openLog(sysLogFacility);
	}

	@Override
	public void process(AlertMessage message) {
	  String alertMsg = message.getAlertMessage();
	  int level = getSysLogLevel(message);
	  
	  if ( Trace.isVerboseEnabled() ) {
		  Trace.verbose("writing to local syslog: '" + alertMsg + "' at the level " + level);
	  }
	  Syslog.writeLog(level, alertMsg);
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
	      // Any level other than the three above is logged as a warning.
	      default: return 4;
	    }
	  }

}

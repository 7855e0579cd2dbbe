/*
 * Registers local syslog alerting with the alert framework by naming its processor, resource key
 * and UI entity class.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

/**
 * This is Local Unix Syslog Alerting. Logs to local syslog daemon, not remote.
 */
public class AlertLocalUnixSyslog extends AlertBase 
{

@Override
public Class<?> getProcessor () throws ClassNotFoundException
{
	return Class.forName ("com.fenlefen.alert.syslog.AlertLocalUnixSyslogProcessor");
}
  
@Override
public String getResourceID ()
{
	return "ALERT_LOCAL_UNIX_SYSLOG_RESOURCE_ID";
}

@Override
public Class< ? extends AlertUIEntity > getUI () throws ClassNotFoundException
{
	// asSubclass throws ClassCastException right here if the loaded class does not extend
	// AlertUIEntity.
	return Class.forName("com.fenlefen.client.manager.filter.alert.LocalUnixSyslogAlertUIEntity").asSubclass (AlertUIEntity.class);
}

    

}

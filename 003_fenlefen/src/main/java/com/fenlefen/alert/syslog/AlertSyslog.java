/*
 * Registers syslog alerting to a configured host by naming its processor, resource key and UI
 * entity class.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

/**
 * This is Unix Syslog Alerting. Logs to the configured syslog host.
 */
public class AlertSyslog extends AlertBase 
{

@Override
public Class<?> getProcessor () throws ClassNotFoundException
{
	return Class.forName ("com.fenlefen.alert.syslog.AlertSyslogProcessor");
}
  
@Override
public String getResourceID ()
{
	return "ALERT_SYSLOG_RESOURCE_ID";
}

@Override
public Class< ? extends AlertUIEntity > getUI () throws ClassNotFoundException
{
	// Fails with ClassCastException if the loaded class is not an AlertUIEntity.
	return Class.forName("com.fenlefen.client.manager.filter.alert.SyslogAlertUIEntity").asSubclass (AlertUIEntity.class);
}

    

}

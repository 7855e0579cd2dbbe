/*
 * Registers the SNMP alert type, naming its processor class, resource key and UI entity class,
 * which are loaded by name through reflection.
 */
package com.fenlefen.alert.snmp;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertSNMP extends AlertBase
{
  public Class<?> getProcessor() throws ClassNotFoundException {
    return Class.forName("com.fenlefen.alert.snmp.AlertSNMPProcessor");
  }
  
  public String getResourceID()
  {
    return "ALERT_SNMP_RESOURCE_ID";
  }

	@Override
	public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the loaded class is not an AlertUIEntity.
		return Class.forName("com.fenlefen.client.manager.filter.alert.SNMPAlertUIEntity").asSubclass(AlertUIEntity.class);
	}
}

/*
 * Registers the OPSEC alert type, naming its processor class, resource key and UI entity class,
 * which are loaded by name through reflection.
 */
package com.fenlefen.alert.opsec;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertOPSEC extends AlertBase 
{
	  public Class<?> getProcessor() throws ClassNotFoundException {
	    return Class.forName("com.fenlefen.alert.opsec.AlertOPSECProcessor");
	  }
	  
	  public String getResourceID()
	  {
	    return "ALERT_OPSEC_RESOURCE_ID";
	  }

	@Override
	public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the loaded class is not an AlertUIEntity.
		return Class.forName("com.fenlefen.client.manager.filter.alert.OPSECAlertUIEntity").asSubclass(AlertUIEntity.class);
	}
}

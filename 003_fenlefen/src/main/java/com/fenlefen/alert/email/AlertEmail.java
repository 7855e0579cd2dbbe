/*
 * Names the email alert's processor and UI entity classes by fully qualified name, plus its
 * resource id; AlertManager instantiates the class returned by getProcessor and configures it with
 * the alert entity.
 */
package com.fenlefen.alert.email;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

/** Email implementation of an AlertBase with its own Alert Processor. */
public class AlertEmail extends AlertBase {
    public Class<?> getProcessor() throws ClassNotFoundException { return Class.forName("com.fenlefen.alert.email.AlertEmailProcessor"); }
    public String getResourceID() { return "ALERT_EMAIL_RESOURCE_ID"; }
    @Override
    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
    	// asSubclass throws ClassCastException if the loaded class does not extend AlertUIEntity.
    	return Class.forName("com.fenlefen.client.manager.filter.alert.EmailAlertUIEntity").asSubclass(AlertUIEntity.class);
    }
}

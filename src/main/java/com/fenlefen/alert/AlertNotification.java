package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;

/**
 * One destination of an alert: the alert system it goes to, and the text it carries there (the
 * alert's own message, or a custom message evaluated against the message that raised it).
 */
public interface AlertNotification {

	public ESPK getAlertSystemPk();

	public boolean isUseDefaultMessage();

	public String evaluateCustomMessage(Dictionary d);

	public Entity getEntity();
}

package com.fenlefen.alert.email;

import com.fenlefen.alert.DefaultAlertNotification;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/**
 * The notification of an email alert system, read from an EmailAlertNotification entity.
 */
public class EmailAlertNotification extends DefaultAlertNotification {

	public EmailAlertNotification(EntityStore es, Entity entity) throws EntityStoreException {
		super(es, entity);
	}
}

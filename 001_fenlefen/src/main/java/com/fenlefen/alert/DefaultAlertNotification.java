/*
 * Wraps a notification entity for AlertManager. The constructor compiles the custom message as a
 * selector and resolves the alert system reference to a local key, which AlertManager uses to find
 * the processor. isUseDefaultMessage reads the raw field, so an empty custom message means the
 * alert's default text is sent instead.
 */
package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;

import org.apache.commons.lang.StringUtils;

public class DefaultAlertNotification implements AlertNotification {
	protected static final String FIELD_ALERT_SYSTEM = "alertSystem";
	protected static final String FIELD_CUSTOM_MESSAGE = "customMessage";

	protected final Entity entity;
	protected final ESPK alertSystemPk;
	protected Selector<String> customMessage;

	public DefaultAlertNotification(EntityStore es, Entity entity) throws EntityStoreException {
		this.entity = entity;
		this.customMessage = new Selector<String>(entity.getStringValue(FIELD_CUSTOM_MESSAGE), String.class);
		ShorthandKeyFinder skf = new ShorthandKeyFinder(es);

		// The reference is read as a portable key and resolved through its shorthand form to a
		// local key. A reference that is not a PortableESPK fails the cast and throws
		// ClassCastException.
		PortableESPK ppk = (PortableESPK) entity.getReferenceValue(FIELD_ALERT_SYSTEM);
		this.alertSystemPk = skf.getEntity(ppk.toShorthandString()).getPK();
	}

	@Override
	public ESPK getAlertSystemPk() {
		return alertSystemPk;
	}

	@Override
	public boolean isUseDefaultMessage() {
		return StringUtils.isEmpty(entity.getStringValue(FIELD_CUSTOM_MESSAGE));
	}

	@Override
	public String evaluateCustomMessage(Dictionary d) {
		return customMessage.substitute(d);
	}

	@Override
	public Entity getEntity() {
		return entity;
	}
}

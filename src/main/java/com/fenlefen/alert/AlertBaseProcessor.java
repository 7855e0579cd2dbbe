package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/**
 * Base of the processors that are configured from the store and cipher and process an
 * AlertMessage: the AlertManager's calls are handed on to those forms. The text sent is the
 * notification's custom message when it has one, else the alert's own. A processor that needs a
 * native library names it in nativeLibrary and loads it with loadNativeLibrary.
 */
public abstract class AlertBaseProcessor implements AlertProcessor {

	protected String nativeLibrary;

	public abstract void configure(EntityStore es, Entity e, PasswordCipher c) throws EntityStoreException;

	public abstract void process(AlertMessage m);

	@Override
	public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
		configure(pack.getStore(), e, pack.getCipher());
	}

	@Override
	public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification) {
		if (message instanceof AlertMessage && notification.isUseDefaultMessage()) {
			process((AlertMessage) message);
		} else {
			String text = notification.isUseDefaultMessage() ? message.getDefaultMessage()
					: notification.evaluateCustomMessage(dictionary);
			process(new AlertMessage(message.getSourceId(), message.getTimestamp(), message.getAlertLevel(),
					message.getMessageID(), text, message.getClientIP()));
		}
		return true;
	}

	protected void loadNativeLibrary() {
		System.loadLibrary(nativeLibrary);
	}
}

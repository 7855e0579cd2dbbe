package com.fenlefen.alert;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/**
 * All components responsible to process Alert messages must implement this interface in order
 * to have a uniform interface to configure and process Alert messages.
 *
 */
public interface AlertProcessor {
	/** Process the passed Alert message. */
	void process(AlertMessage m);
	/** Configure the implementation with the passed alert configuration entity. */
	void configure(EntityStore es, Entity e, PasswordCipher c) throws EntityStoreException;
}

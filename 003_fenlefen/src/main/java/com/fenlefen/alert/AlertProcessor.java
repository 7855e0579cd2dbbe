package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * All components responsible to process Alert messages must implement this interface in order
 * to have a uniform interface to configure and process Alert messages.
 *
 */
public interface AlertProcessor {
	/** Process the passed Alert message; false when it could not be sent. */
	boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification);
	/** Configure the implementation with the passed alert configuration entity. */
	void configure(ConfigContext pack, Entity e) throws EntityStoreException;
}

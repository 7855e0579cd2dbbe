/*
 * Sends each alert as an event through SendSentinelEventProcessor, which is configured once from
 * the alert system entity. Each event carries the alert's policy name and filter name plus an
 * isAlert attribute set to true.
 */
package com.fenlefen.alert.axway.sentinel;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.axway.sentinel.SendSentinelEventProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class AlertAxwaySentinelProcessor implements AlertProcessor {
	SendSentinelEventProcessor processor = null;
	

	@Override
	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {		
		this.processor = new SendSentinelEventProcessor();
		this.processor.configure(pack, entity);
	}

	@Override
	public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification) {
		
		// A new map is built on every call, so attributes from one alert never carry over to the
		// next.
		Map<String, String> attributes = new HashMap<String, String>();
	    attributes.put("isAlert", "true");
	    try {
			return this.processor.sendEvent(dictionary, message.getPolicyName(), message.getFilterName(), attributes);
		} catch (CircuitAbortException e) {
			Trace.error(e);
			return false;
		}
	}
}

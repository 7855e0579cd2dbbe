package com.fenlefen.circuit.axway.sentinel;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends events to the event sink at the "url" of its entity: one HTTP POST per event, the event's
 * fields form-encoded (time, policy, filter, then the attributes, whose values may hold ${...}
 * selectors read from the dictionary). The sink accepts an event with a 2xx answer.
 */
public class SendSentinelEventProcessor {

	private String url;

	public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
		url = entity.getStringValue("url");
	}

	/**
	 * @return true when the sink accepted the event
	 * @throws CircuitAbortException when the sink cannot be reached
	 */
	public boolean sendEvent(Dictionary dictionary, String policyName, String filterName, Map<String, String> attributes)
			throws CircuitAbortException {
		StringBuilder form = new StringBuilder();
		append(form, "time", String.valueOf(System.currentTimeMillis()));
		append(form, "policy", policyName);
		append(form, "filter", filterName);
		for (Map.Entry<String, String> a : attributes.entrySet())
			append(form, a.getKey(), new Selector<String>(a.getValue(), String.class).substitute(dictionary));
		byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			int status = c.getResponseCode();
			c.disconnect();
			if (status / 100 != 2) {
				Trace.error("event sink " + url + " refused the event: HTTP " + status);
				return false;
			}
			return true;
		} catch (IOException e) {
			throw new CircuitAbortException("cannot send the event to " + url, e);
		}
	}

	private static void append(StringBuilder form, String name, String value) {
		if (value == null)
			return;
		if (form.length() > 0)
			form.append('&');
		form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}
}

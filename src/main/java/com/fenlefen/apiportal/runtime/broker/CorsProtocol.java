package com.fenlefen.apiportal.runtime.broker;

import com.fenlefen.es.Entity;
import com.fenlefen.es.util.ShorthandKeyFinder;

/**
 * The CORS profile that applies to one REST API method: the method's source HTTP verb and the
 * CORS profile entity chosen for it (the method's, the API's or the HTTP listener's).
 */
public class CorsProtocol {
	private final ShorthandKeyFinder shkf;
	private final String sourceHttpMethod;
	private final Entity corsProfile;

	public CorsProtocol(ShorthandKeyFinder shkf, String sourceHttpMethod, Entity corsProfile) {
		this.shkf = shkf;
		this.sourceHttpMethod = sourceHttpMethod;
		this.corsProfile = corsProfile;
	}
}

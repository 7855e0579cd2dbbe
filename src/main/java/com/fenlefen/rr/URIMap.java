package com.fenlefen.rr;

import java.net.URI;

/**
 * Maps the location a resource was taken from to the fingerprint of its payload.
 */
public class URIMap implements Versionable {
	public final String id;
	public final URI location;
	public final String fingerprint;

	public URIMap(String id, URI location, String fingerprint) {
		this.id = id;
		this.location = location;
		this.fingerprint = fingerprint;
	}
}

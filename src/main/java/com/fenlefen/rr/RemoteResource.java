package com.fenlefen.rr;

import java.net.URI;

/**
 * The bytes retrieved for a location; a null encoding is read from the XML itself.
 */
public class RemoteResource {
	public final URI uri;
	public final byte[] data;
	public final String encoding;

	public RemoteResource(URI uri, byte[] data, String encoding) {
		this.uri = uri;
		this.data = data;
		this.encoding = encoding;
	}
}

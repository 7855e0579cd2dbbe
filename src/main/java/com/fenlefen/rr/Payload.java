package com.fenlefen.rr;

/**
 * The content of one resource (a WSDL or a schema), identified by its fingerprint.
 */
public class Payload implements Versionable {
	public enum Type {
		wsdl, schema
	}

	public final String fingerprint;
	public final Type type;
	public final String encoding;
	public final byte[] data;

	public Payload(String fingerprint, Type type, String encoding, byte[] data) {
		this.fingerprint = fingerprint;
		this.type = type;
		this.encoding = encoding;
		this.data = data;
	}
}

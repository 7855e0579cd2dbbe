package com.fenlefen.xsd;

/**
 * A schema of a WSDL or schema resource set could not be loaded.
 */
public class SchemaLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public SchemaLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}

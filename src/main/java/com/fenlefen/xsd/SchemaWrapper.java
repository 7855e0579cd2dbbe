package com.fenlefen.xsd;

/**
 * The primary schema of a WSDL document, known by the location under which its resource set
 * cache holds it.
 */
public class SchemaWrapper {
	private final String systemId;

	public SchemaWrapper(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}
}

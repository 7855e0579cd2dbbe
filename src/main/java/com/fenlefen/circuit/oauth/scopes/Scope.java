package com.fenlefen.circuit.oauth.scopes;

/**
 * An OAuth scope of the configuration: its name, the key of its entity (as XML) and its
 * description.
 */
public class Scope {
	private final String scope;
	private final String xmlKeyFragment;
	private final String description;

	public Scope(String scope, String xmlKeyFragment, String description) {
		this.scope = scope;
		this.xmlKeyFragment = xmlKeyFragment;
		this.description = description;
	}

	public String getScope() {
		return scope;
	}

	public String getXmlKeyFragment() {
		return xmlKeyFragment;
	}

	public String getDescription() {
		return description;
	}
}

package com.fenlefen.coreapireg.esdao;

import java.util.Map;

/**
 * A security device of a REST API security profile: its entity type and key parameters.
 */
public class RESTAPISecurityDevice {
	private final String type;
	private final Map<String, String> parameters;

	public RESTAPISecurityDevice(String type, Map<String, String> parameters) {
		this.type = type;
		this.parameters = parameters;
	}
}

package com.fenlefen.circuit.rbac.policy;

import java.util.Map;

import org.glassfish.jersey.uri.UriTemplate;

/**
 * An operation that access control speaks of: its name and the HTTP path template it covers,
 * e.g. "/api/topology/{id}"; a template variable may carry a regular expression, "{rest:.*}".
 */
public class OperationAtom {
	private final String name;
	private UriTemplate pathTemplate;

	public OperationAtom(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setHttpPath(String httpPath) {
		this.pathTemplate = new UriTemplate(httpPath);
	}

	public UriTemplate getPathTemplate() {
		return pathTemplate;
	}

	/**
	 * @param templateVariableToValue filled with the value of each template variable on a match
	 * @return whether the whole presented path matches the template
	 */
	public boolean matchHttpPath(String presentedPath, Map<String, String> templateVariableToValue) {
		return pathTemplate != null && pathTemplate.match(presentedPath, templateVariableToValue);
	}
}

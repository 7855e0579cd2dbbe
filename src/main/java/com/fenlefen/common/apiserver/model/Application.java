package com.fenlefen.common.apiserver.model;

/**
 * A client application registered with an organization.
 */
public class Application {
	public String id;
	public String name;
	public String organizationId;
}

package com.fenlefen.common.apiserver.controller;

import com.fenlefen.circuit.oauth.kps.ApplicationDetails;
import com.fenlefen.common.apiserver.model.Application;

/**
 * The client applications and organizations of the client registry.
 */
public interface BaseApplicationController {
	/** @return the application, or null */
	Application getApplication(String applicationId);

	/** @return the organization's name, or null */
	String getOrganizationName(String organizationId);

	ApplicationDetails getOAuthApplication(String clientId);

	ApplicationDetails getOAuthApplicationWithoutScopes(String clientId);
}

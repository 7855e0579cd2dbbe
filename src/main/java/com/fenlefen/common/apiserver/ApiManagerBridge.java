package com.fenlefen.common.apiserver;

import com.fenlefen.common.apiserver.model.Application;

/**
 * What the gateway asks of an installed API manager: its client applications and organizations.
 */
public interface ApiManagerBridge {
	/** @return the application of the id, or null */
	Application getApplication(String applicationId);

	/** @return the name of the organization, or null */
	String getOrganizationName(String organizationId);

	/** @return the services of the API manager's client registry */
	ServiceLocatorInterface getServiceLocator();
}

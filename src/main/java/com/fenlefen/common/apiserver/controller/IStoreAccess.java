package com.fenlefen.common.apiserver.controller;

import com.fenlefen.common.apiserver.model.User;

import java.util.List;

/**
 * Access of an authenticated user to the client registry: the user, the session cookies to set
 * on the response, logout, and its controllers.
 */
public interface IStoreAccess {
	User getAuthenticatedUser();

	/** @return the Set-Cookie header values for the response */
	List<String> getCookies();

	/** Ends the user's session. */
	void logout();

	CoreDiscoveryController getDiscoveryController();

	CoreOAuthResourceController getOAuthResourceController();

	CoreOAuthController getOAuthController();

	CoreAPIKeyController getApiKeyController();

	CoreOAuthAuthorizationController getOAuthAuthzController();

	BaseApplicationController getApplicationController();
}

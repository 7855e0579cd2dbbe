package com.fenlefen.common.apiserver.controller;

/**
 * Access of an authenticated user to the client registry: its controllers.
 */
public interface IStoreAccess {
	CoreDiscoveryController getDiscoveryController();

	CoreOAuthResourceController getOAuthResourceController();

	CoreOAuthController getOAuthController();

	CoreAPIKeyController getApiKeyController();

	CoreOAuthAuthorizationController getOAuthAuthzController();

	BaseApplicationController getApplicationController();
}

/*
 * Serves OAuth application lookups by client id, passing each call to the
 * BaseApplicationController that the injected service locator supplies. The controller is looked
 * up again on every call instead of being kept, so whichever controller the locator returns at
 * that moment handles the request.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.circuit.oauth.kps.ApplicationDetails;
import com.fenlefen.common.apiserver.ServiceLocatorInterface;
import com.fenlefen.common.apiserver.service.ApiGatewayOAuthApplicationService;

public class ApiGatewayOAuthApplicationServiceImpl implements ApiGatewayOAuthApplicationService {

    private final ServiceLocatorInterface serviceLocatorInterface;

    public ApiGatewayOAuthApplicationServiceImpl(final ServiceLocatorInterface serviceLocatorInterface) {
        this.serviceLocatorInterface = serviceLocatorInterface;
    }

    @Override
    public ApplicationDetails getOAuthApplication(final String clientId) {
        return getBaseApplicationController().getOAuthApplication(clientId);
    }

    @Override
    public ApplicationDetails getOAuthApplicationWithoutScopes(final String clientId) {
        // Same delegation as the full lookup, but through the controller's variant without scopes.
        return getBaseApplicationController().getOAuthApplicationWithoutScopes(clientId);
    }

    private BaseApplicationController getBaseApplicationController() {
        return this.serviceLocatorInterface.getBaseApplicationController();
    }
}

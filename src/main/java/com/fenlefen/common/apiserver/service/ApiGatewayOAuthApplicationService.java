package com.fenlefen.common.apiserver.service;

import com.fenlefen.circuit.oauth.kps.ApplicationDetails;

/**
 * Looks up the OAuth client applications of the client registry.
 */
public interface ApiGatewayOAuthApplicationService {
	/** @return the application of the client id with its scopes, or null */
	ApplicationDetails getOAuthApplication(String clientId);

	/** @return the application of the client id without its scopes, or null */
	ApplicationDetails getOAuthApplicationWithoutScopes(String clientId);
}

package com.fenlefen.common.apiserver.controller;

/**
 * The controller of the OAuth authorizations granted to client applications in the client registry.
 */
public interface CoreOAuthAuthorizationController {
}

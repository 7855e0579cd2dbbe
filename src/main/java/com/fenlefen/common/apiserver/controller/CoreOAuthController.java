package com.fenlefen.common.apiserver.controller;

/**
 * The controller of the OAuth credentials of client applications in the client registry.
 */
public interface CoreOAuthController {
}

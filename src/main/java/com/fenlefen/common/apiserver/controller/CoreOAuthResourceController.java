package com.fenlefen.common.apiserver.controller;

/**
 * The controller of the OAuth resources of client applications in the client registry.
 */
public interface CoreOAuthResourceController {
}

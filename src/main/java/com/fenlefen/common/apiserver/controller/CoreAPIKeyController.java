package com.fenlefen.common.apiserver.controller;

/**
 * The controller of the API keys of client applications in the client registry.
 */
public interface CoreAPIKeyController {
}

package com.fenlefen.common.apiserver.controller;

/**
 * The controller of the APIs the client registry discovers in the client registry.
 */
public interface CoreDiscoveryController {
}

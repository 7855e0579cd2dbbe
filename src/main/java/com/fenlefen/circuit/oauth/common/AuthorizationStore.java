package com.fenlefen.circuit.oauth.common;

/**
 * The OAuth authorizations that resource owners granted to client applications.
 */
public interface AuthorizationStore {
}

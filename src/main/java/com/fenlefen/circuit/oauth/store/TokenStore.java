package com.fenlefen.circuit.oauth.store;

/**
 * A store of OAuth tokens.
 */
public interface TokenStore {
}

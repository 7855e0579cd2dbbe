package com.fenlefen.circuit.oauth.common;

import com.fenlefen.circuit.oauth.store.TokenStore;
import com.fenlefen.kps.Store;

import java.util.Collection;

/**
 * The OAuth authorizations kept in a KPS store, with the token stores holding the access tokens
 * issued under them.
 */
public class KPSAuthorizationStoreImpl implements AuthorizationStore {
	private final Store store;
	private final Collection<TokenStore> tokenStores;

	public KPSAuthorizationStoreImpl(Store store, Collection<TokenStore> tokenStores) {
		this.store = store;
		this.tokenStores = tokenStores;
	}
}

package com.fenlefen.circuit.oauth.persistence;

import com.fenlefen.circuit.oauth.store.TokenStore;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The OAuth token stores of the configuration. This program's configurations hold none.
 */
public class OauthLoadableCache {
	private static final OauthLoadableCache instance = new OauthLoadableCache();

	private final Collection<TokenStore> accessTokenStores = new ArrayList<TokenStore>();

	public static OauthLoadableCache getInstance() {
		return instance;
	}

	public Collection<TokenStore> getAccessTokenStores() {
		return new ArrayList<TokenStore>(accessTokenStores);
	}
}

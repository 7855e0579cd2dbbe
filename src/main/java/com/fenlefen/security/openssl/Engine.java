package com.fenlefen.security.openssl;

import java.security.Provider;
import java.security.Security;

/**
 * A crypto engine that holds private keys (an HSM, a token). An engine is the security provider
 * installed in this Java runtime under the engine's name; without one of that name there is no engine.
 */
public class Engine {
	final Provider provider;

	private Engine(Provider provider) {
		this.provider = provider;
	}

	public static Engine get(String name) {
		Provider provider = Security.getProvider(name);
		return provider == null ? null : new Engine(provider);
	}
}

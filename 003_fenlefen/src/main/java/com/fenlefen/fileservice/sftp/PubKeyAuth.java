/*
 * Public-key authenticator that applies the inherited IP check first and then the configured
 * public key policy.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.PublicKeyAuthenticationPolicy;

import java.security.PublicKey;

import org.apache.sshd.server.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

class PubKeyAuth extends IpChecker implements PublickeyAuthenticator {
	public PubKeyAuth(PublicKeyAuthenticationPolicy authenticationPolicy) {
		this.authenticationPolicy = authenticationPolicy;
	}
	
	@Override
	public boolean authenticate(String username, PublicKey key, ServerSession session) {
		// A missing policy raises an error on every attempt, before the IP check; a rejected
		// address returns false without consulting the policy.
		if(authenticationPolicy == null) {
			throw new RuntimeException("Authentication policy not specified.");
		}
		if(accept(session)) {
		return authenticationPolicy.authenticate(username, key);
		} else {
			return false;
		}
	}
	
	// Instance members
	private final PublicKeyAuthenticationPolicy authenticationPolicy;
}

/*
 * Password authenticator that rejects sessions failing the inherited IP check and otherwise leaves
 * the username and password decision to the configured policy.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.PasswordAuthenticationPolicy;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

class PwdAuth extends IpChecker implements PasswordAuthenticator {

	public PwdAuth(PasswordAuthenticationPolicy authenticationPolicy) {
		this.authenticationPolicy = authenticationPolicy;
	}
	
	@Override
	public boolean authenticate(String username, String password, ServerSession session) {
		// Throws on every attempt when no policy was given, even for addresses the IP check would
		// reject.
		if(authenticationPolicy == null) {
			throw new RuntimeException("Authentication policy not specified.");
		}
		if(accept(session)) {
		return authenticationPolicy.authenticate(username, password);
		} else {
			return false;
		}
	}
	
	// Instance members
	private final PasswordAuthenticationPolicy authenticationPolicy;
}

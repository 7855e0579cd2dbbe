/*
 * Password counterpart of the public-key check: a login succeeds only if IpChecker's accept passes
 * for the session and the configured policy approves the client address, user name and password.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.PasswordAuthenticationPolicy;

import java.net.SocketAddress;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

class PwdAuth extends IpChecker implements PasswordAuthenticator {

	private final PasswordAuthenticationPolicy authenticationPolicy;
	
	public PwdAuth(PasswordAuthenticationPolicy authenticationPolicy) {
		this.authenticationPolicy = authenticationPolicy;
	}
	
	@Override
	public boolean authenticate(String username, String password, ServerSession session) {
		if (authenticationPolicy == null) {
			throw new RuntimeException("Authentication policy not specified.");
		}
		SocketAddress clientAddress = session.getIoSession().getRemoteAddress();
		// Because && short-circuits, the policy is not consulted for a session that accept
		// rejects.
		return (accept(session) && authenticationPolicy.authenticate(clientAddress, username, password));
	}

}

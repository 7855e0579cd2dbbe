/*
 * Accepts a public-key login only when the inherited IpChecker accept check passes for the session
 * and the configured policy approves the client address, user name and key.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.PublicKeyAuthenticationPolicy;

import java.net.SocketAddress;
import java.security.PublicKey;

import org.apache.sshd.server.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

class PubKeyAuth extends IpChecker implements PublickeyAuthenticator {

	private final PublicKeyAuthenticationPolicy authenticationPolicy;
	
	public PubKeyAuth(PublicKeyAuthenticationPolicy authenticationPolicy) {
		this.authenticationPolicy = authenticationPolicy;
	}
	
	@Override
	public boolean authenticate(String username, PublicKey key, ServerSession session) {
		// A missing policy throws instead of rejecting the login, so one must always be supplied.
		if (authenticationPolicy == null) {
			throw new RuntimeException("Authentication policy not specified.");
		}
		SocketAddress clientAddress = session.getIoSession().getRemoteAddress();
		return (accept(session) && authenticationPolicy.authenticate(clientAddress, username, key));
	}

}

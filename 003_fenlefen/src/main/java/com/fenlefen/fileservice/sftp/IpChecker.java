/*
 * Base for the authenticators; it checks a session's remote IP address against an optional policy.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.IPAddressPolicy;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.sshd.server.session.ServerSession;

class IpChecker {
	public boolean accept(ServerSession session) {
		boolean result = true;
		// Without a policy every address is accepted; the cast assumes the transport reports an
		// InetSocketAddress.
		if(ipAddressPolicy != null) {
		SocketAddress socketAddress = session.getIoSession().getRemoteAddress();
		InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
		result = ipAddressPolicy.accept(inetSocketAddress.getAddress());
		}
		return result;
	}

	public void setIPAddressPolicy(IPAddressPolicy ipAddressPolicy) {
		this.ipAddressPolicy = ipAddressPolicy;
	}

	private IPAddressPolicy ipAddressPolicy = null;

}

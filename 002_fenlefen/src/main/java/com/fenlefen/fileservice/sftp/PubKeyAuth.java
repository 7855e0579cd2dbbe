/*
 * Checks a public key login in two stages: first the inherited IP address check, then the
 * configured public key authentication policy.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.PublicKeyAuthenticationPolicy;
import com.fenlefen.trace.Trace;

import java.net.SocketAddress;
import java.security.PublicKey;

import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Public key authentication delegating to the configured authentication
 * policy, after the client IP address has been accepted.
 * 
 */
class PubKeyAuth extends IpChecker implements PublickeyAuthenticator
{
  /**
   * A null policy is rejected here, so authenticate can rely on one being present.
   */
  public PubKeyAuth(PublicKeyAuthenticationPolicy authenticationPolicy)
  {
    if (authenticationPolicy == null)
    {
      throw new IllegalArgumentException("Authentication policy not specified.");
    }
    this.authenticationPolicy = authenticationPolicy;
  }

  @Override
  public boolean authenticate(String username, PublicKey key, ServerSession session)
  {
    if (Trace.isDebugEnabled())
    {
      Trace.debug(getClass().getName() + "authentication called. User: " + username + ", Key Alg: "
          + key.getAlgorithm() + ", Key Format: " + key.getFormat());
    }
    SocketAddress clientAddress = session.getIoSession().getRemoteAddress();

    // Because && short-circuits, a rejected IP address returns false without consulting the
    // policy. The policy receives the full remote socket address, port included, while the IP
    // check looked only at the host address.
    return (accept(session) && authenticationPolicy.authenticate(clientAddress, username, key));
  }

  private final PublicKeyAuthenticationPolicy authenticationPolicy;
}

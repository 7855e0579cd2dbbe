/*
 * Checks a password login in two stages: first the inherited IP address check, then the configured
 * password authentication policy.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.PasswordAuthenticationPolicy;
import com.fenlefen.trace.Trace;

import java.net.SocketAddress;

import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Password authentication delegating to the configured authentication policy,
 * after the client IP address has been accepted.
 * 
 */
class PwdAuth extends IpChecker implements PasswordAuthenticator
{
  /**
   * A null policy is rejected here, so authenticate can rely on one being present.
   */
  public PwdAuth(PasswordAuthenticationPolicy authenticationPolicy)
  {
    if (authenticationPolicy == null)
    {
      throw new IllegalArgumentException("Authentication policy not specified.");
    }
    this.authenticationPolicy = authenticationPolicy;
  }

  @Override
  public boolean authenticate(String username, String password, ServerSession session)
  {
    if (Trace.isDebugEnabled())
    {
      Trace.debug(getClass().getName() + "authentication called. User: " + username);
    }
    SocketAddress clientAddress = session.getIoSession().getRemoteAddress();

    // Because && short-circuits, a rejected IP address returns false and the password never
    // reaches the policy. The policy receives the full remote socket address, including the port.
    return (accept(session) && authenticationPolicy.authenticate(clientAddress, username, password));
  }

  private final PasswordAuthenticationPolicy authenticationPolicy;
}

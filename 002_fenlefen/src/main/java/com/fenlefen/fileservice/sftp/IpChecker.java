/*
 * Base class for the authenticators that screens a session by the IP address of its remote end.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.IPAddressPolicy;
import com.fenlefen.trace.Trace;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.sshd.server.session.ServerSession;

/**
 * Utility class which allows for validation of the connecting client's IP
 * address against an optional IP address policy.
 * 
 */
class IpChecker
{
  /**
   * With no policy set, every session is accepted. Otherwise the remote address comes from the
   * underlying I/O session and is cast to an internet socket address, and only its InetAddress,
   * without the port, is judged by the policy.
   */
  public boolean accept(ServerSession session)
  {
    boolean result = true;
    if (ipAddressPolicy != null)
    {
      if (Trace.isDebugEnabled())
      {
        Trace.debug(getClass() + " invokes SFTP IP address acceptance policy: " + ipAddressPolicy.getClass());
      }
      SocketAddress socketAddress = session.getIoSession().getRemoteAddress();
      InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
      result = ipAddressPolicy.accept(inetSocketAddress.getAddress());
    }
    return result;
  }

  public void setIPAddressPolicy(IPAddressPolicy ipAddressPolicy)
  {
    this.ipAddressPolicy = ipAddressPolicy;
  }

  private IPAddressPolicy ipAddressPolicy = null;
}

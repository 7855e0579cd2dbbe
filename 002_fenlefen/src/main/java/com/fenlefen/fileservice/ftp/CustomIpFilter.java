/*
 * Adapts an IPAddressPolicy to the server's session filter: both accept methods hand the client's
 * IP address to the policy, and with no policy every address is accepted.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.fileservice.IPAddressPolicy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.ftpserver.ipfilter.SessionFilter;
import org.apache.mina.core.session.IoSession;

class CustomIpFilter implements SessionFilter {
  public CustomIpFilter (final IPAddressPolicy ipAddressPolicy) {
    this.ipAddressPolicy = ipAddressPolicy;
  }

  public boolean accept (final InetAddress address) {
    if (ipAddressPolicy != null) {
      return ipAddressPolicy.accept(address);
    }
    else {
      return true;
    }
  }

  public boolean accept(final IoSession session) {

    if (ipAddressPolicy != null) {
      final SocketAddress remoteAddress = session.getRemoteAddress();
      // Only IP socket addresses carry an InetAddress; any other remote address type raises a
      // RuntimeException instead of being accepted or rejected.
      if( remoteAddress instanceof InetSocketAddress ) {
          return ipAddressPolicy.accept(((InetSocketAddress)remoteAddress).getAddress());
      } else {
          throw new RuntimeException("Unsupported remote address " + remoteAddress);
      }
    }
    else {
      return true;
    }
  }

  private IPAddressPolicy ipAddressPolicy;

}

/*
 * Yes-or-no decision on a client's IP address, used to admit connections.
 */
package com.fenlefen.fileservice;

import java.net.InetAddress;

public interface IPAddressPolicy {
  boolean accept (final InetAddress test);
}

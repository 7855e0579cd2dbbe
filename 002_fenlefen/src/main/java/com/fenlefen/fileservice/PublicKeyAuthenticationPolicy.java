/*
 * Decides whether a user presenting a given public key is authenticated.
 */
package com.fenlefen.fileservice;

import java.net.SocketAddress;
import java.security.PublicKey;

public interface PublicKeyAuthenticationPolicy 
{
  boolean authenticate (SocketAddress address, String username, PublicKey key);
}

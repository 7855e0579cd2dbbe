package com.fenlefen.fileservice;

import java.net.SocketAddress;

/**
 * The FTP server passes the client IP with port 0, not the client's real port.
 */
public interface PasswordAuthenticationPolicy {
    /** 
     * Authenticates the given user.
     * @param address the peer address of the client.
     * @param username the username of the user to authenticate.
     * @param password the password of the user to authenticate.
     * @return true if the authentication is successful, false otherwise.
     */
    boolean authenticate(SocketAddress address, String username, String password);
}

package com.fenlefen.circuit.net;

import java.net.HttpURLConnection;

/**
 * Gives an outbound connection the credentials of an authentication profile.
 */
public interface AuthnConnectionHandler {

    /**
     * Adds the credentials to the request before it is sent.
     *
     * @param challenged whether the server refused the request without credentials (401)
     * @return false when the handler has nothing to send for this attempt
     */
    boolean authenticate(HttpURLConnection connection, boolean challenged);
}

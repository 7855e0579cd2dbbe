package com.fenlefen.circuit.net;

import com.fenlefen.security.ssl.ClientSSLContext;
import com.fenlefen.security.ssl.SSLContext;

/**
 * The settings of the outbound connections of a connection processor: its SSL context (the CA
 * certificates it trusts).
 */
public class ConnectionContext {

    private final SSLContext sslContext = new ClientSSLContext(null);

    public SSLContext getSslContext() {
        return sslContext;
    }
}

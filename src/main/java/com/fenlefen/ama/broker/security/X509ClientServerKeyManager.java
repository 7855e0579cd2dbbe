package com.fenlefen.ama.broker.security;

import com.fenlefen.fileservice.ftp.ssl.SSLKeyManager;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;

/**
 * Holds one certificate chain and key and offers them on both ends of a handshake: to clients of
 * the broker and when the broker or a local JMS client connects out.
 */
public class X509ClientServerKeyManager extends SSLKeyManager {

    public X509ClientServerKeyManager(X509Certificate[] chain, PrivateKey key) {
        super(chain, key);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return chooseServerAlias(null, issuers, socket);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return chooseEngineServerAlias(null, issuers, engine);
    }
}

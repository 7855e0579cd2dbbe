/*
 * Hands TLS one fixed server certificate chain and private key, under a single constant alias,
 * whatever key type, issuers, socket or engine are offered. getCertificateChain and getPrivateKey
 * ignore the alias they are given. The client-side alias methods throw, so this manager only
 * serves the server side of a handshake.
 */
package com.fenlefen.fileservice.ftp.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class SSLKeyManager extends X509ExtendedKeyManager {
	/**
	 * Stored as passed in and returned directly on every lookup.
	 */
	private X509Certificate chain[];
    private PrivateKey privateKey;
    private static final String ALIAS = "fenlefen-ftp-server-cert";

    public SSLKeyManager(X509Certificate[] chain, PrivateKey privateKey) {
    	this.chain=chain;
    	this.privateKey = privateKey;
    }
    
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return chain;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return privateKey;
	}

	/**
	 * Returns the constant alias without checking keyType, so the handshake is always offered this
	 * one key.
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
	    return ALIAS;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return new String[] {ALIAS};
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return ALIAS;
	}

}

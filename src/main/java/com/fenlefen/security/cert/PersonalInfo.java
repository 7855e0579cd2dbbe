package com.fenlefen.security.cert;

import com.fenlefen.es.ESPK;
import com.fenlefen.security.openssl.SSLContext;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate of the certificate store with its private key (if any), its issuer chain and the
 * entity it was loaded from.
 */
public class PersonalInfo {
	public X509Certificate certificate;
	public PrivateKey privateKey;
	public X509Certificate[] chain;
	public String issuerDNameSerial;
	public ESPK issuerPk;
	public ESPK entity;

	/**
	 * Installs this certificate, key and chain as an identity of the SSL context; a null server name
	 * makes it the default identity.
	 */
	public void useForId(SSLContext context, String serverName) {
		context.setId(certificate, privateKey, serverName, chain);
	}
}

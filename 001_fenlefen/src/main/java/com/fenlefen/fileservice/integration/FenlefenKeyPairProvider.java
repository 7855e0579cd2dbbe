/*
 * Supplies the sshd server with one host key pair, chosen in the constructor from an entity's
 * configuration and afterwards only read. A referenced SSL certificate takes priority; otherwise
 * the referenced key pair store entry is used. Either path sets the key and its sshd type name,
 * which getKeyTypes reports and loadKey matches against.
 */
package com.fenlefen.fileservice.integration;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.store.keypairs.KeyPairs;
import com.fenlefen.trace.Trace;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.apache.sshd.common.KeyPairProvider;

/**
 * Allows us to use the API SERVER (or any other) SSL certificate with the apache sshd library.
 */
public class FenlefenKeyPairProvider implements KeyPairProvider {

	private KeyPair key;
	private String type;
	
	@Override
	public String getKeyTypes() {
		return type;
	}

	@Override
	public KeyPair loadKey(String type) {
		// Only an exact type match returns the key, so with a stored "ssh-rsa" a request for
		// "ssh-dss" gets null, and a null stored type makes every lookup return null.
		if (this.type != null && this.type.equals(type)) {
			return key;
		} else {
			return null;
		}
	}
	
	/**
	 * Load a service host key from an existing key pair or certificate
	 */
	public FenlefenKeyPairProvider(Entity entity) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		Trace.debug("Initializing key pair provider without password.");
		ESPK certRef = entity.getReferenceValue("sslCertificate");
		// A missing reference and the store's null key both mean there is no certificate, so the
		// keyPair reference is used instead.
		if (certRef != null && ! EntityStore.ES_NULL_PK.equals(certRef)) {
			initFromCert(certRef);
		} else {
			ESPK keyPairRef = entity.getReferenceValue("keyPair");
			initFromKeyPair(keyPairRef);
		}
		Trace.debug("Complete.");
	}
	
	private void initFromCert(ESPK certRef) throws NoSuchAlgorithmException, InvalidKeyException {
		CertStore store = CertStore.getInstance();
		PublicKey publicKey = store.getPersonalInfo(certRef).certificate.getPublicKey();
		PrivateKey privateKey = store.getPersonalInfo(certRef).privateKey;
		KeyFactory keyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());
		// Converts the stored private key into a key from the factory for the public key's
		// algorithm.
		privateKey = (PrivateKey) keyFactory.translateKey(privateKey);
		key = new KeyPair(publicKey, privateKey);
		type = toSshdType(publicKey.getAlgorithm());
	}
	
	private void initFromKeyPair(ESPK keyPairRef) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		com.fenlefen.store.keypairs.KeyPair keyPair = KeyPairs.getInstance().getKeyPair(keyPairRef);
		key = new KeyPair(keyPair.getPublicKey(), keyPair.getPrivateKey());
		type = toSshdType(keyPair.getAlgorithm());
	}
	
	/**
	 * Algorithm names other than RSA and DSA are logged and give a null type.
	 */
	private static String toSshdType(String javaKeyType) {
		if (javaKeyType.equals("RSA")) {
			return "ssh-rsa";
		} else if (javaKeyType.equals("DSA")) {
			return "ssh-dss";
		} else {
			Trace.error("Unknown key type: " + javaKeyType);
			return null;
		}
	}
	
	private FenlefenKeyPairProvider() {}
	
}

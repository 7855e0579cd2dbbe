/*
 * Supplies one SSH host key pair, read at construction from a configuration entity, to the SSHD
 * server. The constructor takes either the entity's certificate or its stored key pair and fills
 * key and type. loadKey later returns the pair only when asked for that SSH type name.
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

public class FenlefenKeyPairProvider implements KeyPairProvider {
	private KeyPair key;
	/**
	 * SSH name of the key type, or null when the Java algorithm is neither RSA nor DSA; in that
	 * case loadKey returns null for every request.
	 */
	private String type;

	public String getKeyTypes() {
		return type;
	}

	public KeyPair loadKey(String type) {
		if (this.type != null && this.type.equals(type))
			return key;
		return null;
	}

	public FenlefenKeyPairProvider(Entity entity) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		Trace.debug("Initializing key pair provider without password.");

		ESPK certRef = entity.getReferenceValue("sslCertificate");
		// A missing reference and the store's null key both mean no certificate is configured, so
		// the keyPair reference is used instead.
		if (certRef == null || EntityStore.ES_NULL_PK.equals(certRef)) {
			// Use key pair
			ESPK keyPairRef = entity.getReferenceValue("keyPair");
			initFromKeyPair(keyPairRef);
		} else {
			// Use certificate
			initFromCert(certRef);
		}

		Trace.debug("Complete.");
	}

	private void initFromCert(ESPK certRef) throws NoSuchAlgorithmException, InvalidKeyException {
		final CertStore store = CertStore.getInstance();
		final PublicKey publicKey = store.getPersonalInfo(certRef).certificate.getPublicKey();
		final PrivateKey privateKey = store.getPersonalInfo(certRef).privateKey;
		final KeyFactory keyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());

		// Runs the private key through a KeyFactory for the public key's algorithm; a key that
		// this factory cannot translate raises InvalidKeyException out of the constructor.
		final PrivateKey translatedPrivateKey = (PrivateKey) keyFactory.translateKey(privateKey);
		key = new KeyPair(publicKey, translatedPrivateKey);
		type = toSshdType(publicKey.getAlgorithm());
	}
	
	private void initFromKeyPair(ESPK keyPairRef) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		final com.fenlefen.store.keypairs.KeyPair keyPair = KeyPairs.getInstance().getKeyPair(keyPairRef); 
		key = new KeyPair(keyPair.getPublicKey(), keyPair.getPrivateKey());
		type = toSshdType(keyPair.getAlgorithm());
	}

	private FenlefenKeyPairProvider() {
	} // Disable no arg ctor - must specify a key

	/**
	 * Maps Java algorithm names to SSH names, e.g. RSA gives ssh-rsa and DSA gives ssh-dss; the
	 * match is case-sensitive, so rsa falls to the error branch.
	 */
	private static String toSshdType(String javaKeyType) {
		if (javaKeyType.equals("RSA"))
			return "ssh-rsa";
		else if (javaKeyType.equals("DSA"))
			return "ssh-dss";
		else {
			Trace.error("Unknown key type: " + javaKeyType);
			return null;
		}
	}
}

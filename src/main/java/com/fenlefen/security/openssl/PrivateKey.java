package com.fenlefen.security.openssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * An RSA private key read from its encoding, or held by a crypto engine under a key id.
 */
public class PrivateKey implements RSAPrivateKey {
	private static final long serialVersionUID = 1L;

	private final RSAPrivateKey key;

	/**
	 * Reads a key from the stream; with a passphrase the PKCS#8 data is encrypted.
	 */
	public PrivateKey(InputStream in, char[] passphrase, KeyType type) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		byte[] der = out.toByteArray();
		if (passphrase != null) {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
			der = info.getKeySpec(factory.generateSecret(new PBEKeySpec(passphrase))).getEncoded();
		}
		key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	/**
	 * Loads the key with the given id from the engine's key store; the conversation, if any, is asked
	 * for the PIN.
	 */
	public PrivateKey(Engine engine, String keyId, UI ui) throws IOException, GeneralSecurityException {
		char[] pin = null;
		if (ui != null && ui.open()) {
			if (ui.writeString("Enter PIN for " + keyId + ":"))
				pin = ui.readString().toCharArray();
			ui.close();
		}
		KeyStore store = KeyStore.getInstance("PKCS11", engine.provider);
		store.load(null, pin);
		Key found = store.getKey(keyId, pin);
		if (!(found instanceof RSAPrivateKey))
			throw new GeneralSecurityException("No RSA private key " + keyId + " in engine " + engine.provider.getName());
		key = (RSAPrivateKey) found;
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}

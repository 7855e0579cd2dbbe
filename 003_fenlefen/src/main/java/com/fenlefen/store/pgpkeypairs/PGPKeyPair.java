/*
 * Holds one PGP key pair under an alias as raw encoded bytes, without parsing them. The decoded
 * public key and secret key ring collection stay null until a caller sets them. The has methods
 * therefore report only whether encoded bytes are present.
 */
package com.fenlefen.store.pgpkeypairs;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public class PGPKeyPair {
	String alias;
	byte[] encodedPublicKey = null;
	byte[] encodedPrivateKey = null;
	/**
	 * Filled only through setPublicKey and setPrivateKey, never from the encoded bytes in this
	 * class.
	 */
	PGPPublicKey publicKey = null;
	PGPSecretKeyRingCollection privateKey = null;
	
	public PGPKeyPair(String alias, byte[] encodedPrivateKey, byte[] encodedPublicKey) {
		this.alias = alias;
		this.encodedPrivateKey = encodedPrivateKey;
		this.encodedPublicKey = encodedPublicKey;
	}
					
		
	public String getAlias() {
		return alias;
	}
	
	public boolean hasPrivateKey() {
		return encodedPrivateKey != null;
	}
	    
    public byte[] getPrivateKeyEncoded() {
    	return encodedPrivateKey;
    }
    
	public boolean hasPublicKey() {
		return encodedPublicKey != null;
	}
	
    public byte[] getPublicKeyEncoded() {
    	return encodedPublicKey;
    }
    public PGPPublicKey getPublicKey() {
    	return publicKey;
    }
    
    
    public void setPublicKey(PGPPublicKey key) {
    	publicKey = key;
    }
    
     public PGPSecretKeyRingCollection getPrivateKey() {
    	return privateKey;
    }
    
    public void setPrivateKey(PGPSecretKeyRingCollection key) {
    	privateKey = key;
    }
}

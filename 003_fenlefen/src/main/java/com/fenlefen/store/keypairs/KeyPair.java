/*
 * Holds one stored key pair as encoded bytes plus the Java keys parsed from them, and derives a
 * colon-separated MD5 fingerprint from the public key text. The constructor parses the private-key
 * bytes as PEM through BouncyCastle, which must already be registered as a provider, and fills
 * both decoded keys from that one parsed object. generate replaces only the encoded bytes, so the
 * decoded keys returned by the getters keep whatever the constructor parsed. The static
 * fingerprint methods log any failure and return an empty string instead of throwing.
 */
package com.fenlefen.store.keypairs;

import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.SecurityUtils;
import org.bouncycastle.openssl.PEMReader;

public class KeyPair {
	String alias;
	String algorithm="RSA";
	/**
	 * Expected as text of the form "type base64 comment", the form getFingerPrint parses and
	 * generate writes.
	 */
	byte[] encodedPublicKey = null;
	byte[] encodedPrivateKey = null;
	/**
	 * Both decoded keys stay null unless the constructor's PEM read yields a complete key pair.
	 */
	PrivateKey privateKey = null;
	PublicKey publicKey = null; 
	
	
	public KeyPair(String alias, String algorithm, byte[] encodedPrivateKey, byte[] encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException, InvalidKeyException {
		this.alias = alias;
		this.algorithm = algorithm;
		this.encodedPrivateKey = encodedPrivateKey;
		this.encodedPublicKey = encodedPublicKey;
		
		if  ( !SecurityUtils.isBouncyCastleRegistered()) {
			throw new IllegalStateException( "BouncyCastle must be registered as a JCE provider");
		}
		// The private-key bytes must be non-null PEM text, and no password finder is passed to the
		// reader.
		PEMReader r = new PEMReader( new InputStreamReader( new ByteArrayInputStream(encodedPrivateKey)), null);
		try {
			Object o = r.readObject();
			// Any other parsed object, or null at end of input, leaves both decoded keys null
			// without raising an error.
			if  ( o instanceof java.security.KeyPair ) {
				java.security.KeyPair keyPair = (java.security.KeyPair)o;
				publicKey = keyPair.getPublic();
				privateKey = keyPair.getPrivate();
			} 				
		} finally {
				// Closed in finally so the reader is released even when parsing throws.
				r.close();
		}		

	}
	
    public static String getFingerPrint(byte[] key) {
    	try {
    		// Extract second component ie public key and strip any surrounding space
           	String stringKey = new String(key).trim().split(" ")[1];
        	key = stringKey.getBytes();
        	key = Base64.decode(key);
        	return getFingerPrintFromBase64DecodedData(key);
    	} catch (Throwable t) {
    		Trace.error(t);
    	}
    	return "";
    }
	

    public static String getFingerPrintFromBase64DecodedData(byte[] key) {
    	try {
	    	// The 16-byte MD5 digest becomes 32 hex characters, and a colon is added before each
	    	// even index after 0, giving 16 two-character groups joined by 15 colons, as in
	    	// ab:cd:...:ef.
	    	key = DigestUtils.md5(key);	
	    	char[] hex = Hex.encodeHex(key);
	    	
	    	StringBuilder sb = new StringBuilder();
	    	for(int i=0;i<hex.length;i++) {
	    		if (i%2 == 0 && i > 0) {
	    			sb.append(':');
	    		}
	    		sb.append(Character.toLowerCase(hex[i]));
	    	}
	    	return sb.toString();
    	} catch (Throwable t) {
    		Trace.error(t);
    	}
    	return "";
    }
    
    public String getFingerPrint() {
    	// With no public key the result is empty, the same value a parsing failure gives.
    	if (encodedPublicKey == null) {
    		return "";
    	}
    	return getFingerPrint(encodedPublicKey);
    }
	
	public boolean hasPrivateKey() {
		return encodedPrivateKey != null;
	}
	
    /**
     * Returns the key parsed by the constructor, which may be null.
     */
    public PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
    	return privateKey;
    }
	    
    public byte[] getPrivateKeyEncoded() {
    	return encodedPrivateKey;
    }
    
	public boolean hasPublicKey() {
		return encodedPublicKey != null;
	}
	
    public PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
    	return publicKey;
    }
	    
    public byte[] getPublicKeyEncoded() {
    	return encodedPublicKey;
    }
    
    /**
     * Sets only the two encoded fields: the private key as PKCS#8 DER, the public key as the
     * "type base64" text that getFingerPrint reads. The alias, algorithm and decoded keys are left
     * unchanged.
     */
    public void generate(String algorithm, int size) throws NoSuchAlgorithmException {
    	KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
		keyGen.initialize(size);
		java.security.KeyPair keypair = keyGen.genKeyPair();
		encodedPrivateKey = keypair.getPrivate().getEncoded();
		encodedPublicKey = PublicKeyEntry.toString(keypair.getPublic()).getBytes();
    }
    
    public void generate() throws NoSuchAlgorithmException {
    	generate("RSA", 2048);
    }

    
    public String getAlgorithm() {
    	return algorithm;
    }
    
    /**
     * Round-trips a 1024-bit DSA pair through PKCS#8 and X.509 encodings and a KeyFactory, then
     * compares the recovered keys with the originals.
     */
    public static void main(String[] argv) throws Exception {
    	String algorithm="DSA";
    	KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
		keyGen.initialize(1024);
		java.security.KeyPair keypair = keyGen.genKeyPair();
		PrivateKey privateKey = keypair.getPrivate();
		PublicKey publicKey = keypair.getPublic();
		
		// Get the private key as DER encoding
	    byte[] privateKeyBytes = privateKey.getEncoded();
	    // Get the public key as DER encoding
	    byte[] publicKeyBytes = publicKey.getEncoded();
	    
	    KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
	    EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
	    PrivateKey privateKey2 = keyFactory.generatePrivate(privateKeySpec);
	    EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
	    PublicKey publicKey2 = keyFactory.generatePublic(publicKeySpec);
	    
	    // compare the recovered to the expected
	    boolean same = privateKey.equals(privateKey2);
	    same = publicKey.equals(publicKey2);
    }
}

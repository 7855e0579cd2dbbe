/*
 * Wraps one stored RSA key pair. The constructor reads the PEM contents of the private key bytes,
 * parses them as a PKCS#1 RSA private key with the IAIK classes, and derives the public key from
 * its modulus and public exponent. The stored public key bytes are kept as given and used only for
 * the fingerprint, which is an MD5 digest written as colon-separated hex pairs. Both key objects
 * are built once, in the constructor, and the getters return them as they are.
 */
package com.fenlefen.store.keypairs;

import com.fenlefen.trace.Trace;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Java convenience class for creating a PrivateKey and PublicKey
 * from the binary representation stored in the entity store
 *
 */
public class KeyPair 
{
	String alias;
	final String algorithm;
	final byte[] encodedPublicKey;
	final byte[] encodedPrivateKey;
	final PrivateKey privateKey;
	final PublicKey publicKey;
	
	public KeyPair(String alias, String algorithm, byte[] encodedPrivateKey, byte[] encodedPublicKey) throws GeneralSecurityException, IOException
	{
		if( !algorithm.equals("RSA") )
			throw new IllegalArgumentException("Only RSA Keys are currently supported");
		this.alias = alias;
		this.algorithm = algorithm;
		this.encodedPrivateKey = encodedPrivateKey;
		this.encodedPublicKey = encodedPublicKey;
		
		// A null from readContents means no PEM contents were found, and the key is rejected.
		try(PEMReader pr = new PEMReader( new InputStreamReader( new ByteArrayInputStream(encodedPrivateKey)) ) ) {
			byte[] derEncoding = pr.readContents();
			if( derEncoding == null )
				throw new IllegalArgumentException("Encoded Private Key is not a PKCS#1 encoded RSA Private Key");
			
			RSAPrivateKey priv = RSAPrivateKey.parse(derEncoding);
			// The public key comes from the private key, not from encodedPublicKey.
			this.publicKey = new RSAPublicKey( priv.getModulus(), priv.getPublicExponent());
			this.privateKey = priv;
		}
	}
	
	/**
	 * Takes the second space-separated token of the trimmed text and Base64-decodes it. Text with
	 * fewer than two tokens, or any other failure, is traced and yields an empty string.
	 */
	public static String getFingerPrint(byte[] key)
	{
        try {     
        	String stringKey =  new String(key).trim().split(" ")[1];
        	key = stringKey.getBytes();
        	key = Base64.decodeBase64(key);
        	return getFingerPrintFromBase64DecodedData(key);
		} catch (Throwable t) {
				Trace.error(t);
				return "";
		}
	}

	/**
	 * MD5 gives 16 bytes, so 32 hex digits, and a colon goes before every even index after the
	 * first, giving 16 pairs and 15 colons such as "0a:1b:…". Any failure is traced and returns an
	 * empty string.
	 */
	public static String getFingerPrintFromBase64DecodedData(byte[] key)
	{
        try {
                key = DigestUtils.md5(key);
                char[] hex = Hex.encodeHex(key);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < hex.length; i ++ ) {
                        if( ( i % 2) == 0  && i > 0 ) {
                                sb.append(':');
                        }
                        sb.append(Character.toLowerCase(hex[i]));
                }
                return sb.toString();
        } catch (Throwable t) {
                Trace.error(t);
                return "";
        }
	}

	public String getFingerPrint() {
		// Without public key bytes the fingerprint is empty rather than an error.
		if(encodedPublicKey == null)
			return "";
		return getFingerPrint(encodedPublicKey);
	}
	
	public boolean hasPrivateKey()
	{
		return encodedPrivateKey != null;
	}
	
	public PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		return this.privateKey;	
	}
	
	public byte[] getPrivateKeyEncoded()
	{
		return encodedPrivateKey;
	}
	
	public boolean hasPublicKey()
	{
		return encodedPublicKey != null;
	}
	
	public PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		return this.publicKey;
	}
	
	public byte[] getPublicKeyEncoded()
	{
		return encodedPublicKey;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}
}

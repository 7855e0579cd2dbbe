/*
 * Decodes a PKCS#1 RSA private key with BouncyCastle, rebuilds it as a CRT key through the
 * runtime's RSA KeyFactory, and answers every getter from that key.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * Stand-in for the RSA library's private key (the library is not served by any registry): a key
 * parsed from its PKCS#1 encoding with the served BouncyCastle ASN.1 classes.
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {
	private static final long serialVersionUID = 1L;

	private final RSAPrivateCrtKey key;

	private RSAPrivateKey(RSAPrivateCrtKey key) {
		this.key = key;
	}

	public static RSAPrivateKey parse(byte[] pkcs1) throws GeneralSecurityException {
		org.bouncycastle.asn1.pkcs.RSAPrivateKey k;
		try {
			k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(pkcs1);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not a PKCS#1 RSA private key", e);
		}
		RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
				k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient());
		return new RSAPrivateKey((RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(spec));
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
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
